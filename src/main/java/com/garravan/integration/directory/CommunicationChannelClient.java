package com.garravan.integration.directory;

/**
 * Client of the Integration Directory CommunicationChannelIn service.
 */
public interface CommunicationChannelClient {
}
