package com.garravan.integration.tpm.enumtypes;

public enum TpmObjectType {
}
