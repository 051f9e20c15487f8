package com.garravan.integration.common.factory;

public class HttpClientsFactory {
}
