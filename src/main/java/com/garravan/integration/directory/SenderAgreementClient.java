package com.garravan.integration.directory;

/**
 * Client of the Integration Directory SenderAgreementIn service.
 */
public interface SenderAgreementClient {
}
