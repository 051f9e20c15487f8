package com.garravan.integration.tpm.client;

public class CommunicationPartnerPartnerClient {
}
