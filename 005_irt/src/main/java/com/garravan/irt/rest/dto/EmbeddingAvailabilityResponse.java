package com.garravan.irt.rest.dto;

/**
 * Tells the frontend whether the current deployment supports the embedding feature.
 *
 * @param iflowContentSearchTableExists whether the iflow content search table is present in the DB
 * @param isPostgresql                  whether the DB is PostgreSQL
 * @param isCloud                       whether the app is running in the cloud
 */
public record EmbeddingAvailabilityResponse(boolean iflowContentSearchTableExists, boolean isPostgresql, boolean isCloud) {
}
