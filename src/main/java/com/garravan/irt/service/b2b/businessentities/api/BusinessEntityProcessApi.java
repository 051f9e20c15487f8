/*
 * Three operations, each taking its own subtype of the common business-entity request and
 * returning a process id string.
 */
package com.garravan.irt.service.b2b.businessentities.api;

/**
 * Starts business entity processes; each call returns the process id whose context can be read
 * while and after the process runs.
 */
public interface BusinessEntityProcessApi {

    String createBusinessEntity(CreateBusinessEntityWithComponentsRequest request);

    String deleteBusinessEntity(DeleteBusinessEntityRequest request);

    String createCommunications(CreateCommunicationsBusinessEntityRequest request);
}
