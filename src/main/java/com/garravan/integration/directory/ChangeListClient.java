package com.garravan.integration.directory;

/**
 * Client of the Integration Directory ChangeListIn service.
 */
public interface ChangeListClient {
}
