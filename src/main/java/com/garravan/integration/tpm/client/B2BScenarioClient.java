package com.garravan.integration.tpm.client;

public class B2BScenarioClient {
}
