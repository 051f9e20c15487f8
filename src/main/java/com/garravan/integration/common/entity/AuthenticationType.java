package com.garravan.integration.common.entity;

public enum AuthenticationType {
}
