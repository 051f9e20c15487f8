package com.garravan.integration.common.factory;

public class SmtpClientsFactory {
}
