package com.garravan.integration.common.exception;

public class ClientIntegrationException extends RuntimeException {
}
