package com.garravan.integration.cpi.client;

public class CpiIntegrationFlowClient {
}
