package com.garravan.integration.directory;

/**
 * Client of the Integration Directory CommunicationPartyIn service.
 */
public interface CommunicationPartyClient {
}
