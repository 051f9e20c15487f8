package com.garravan.integration.tpm.client;

public class TpmInfrastructureClient {
}
