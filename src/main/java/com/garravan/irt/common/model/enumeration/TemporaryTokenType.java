package com.garravan.irt.common.model.enumeration;

/**
 * Tells whether a temporary token holds one value or an organization and object id pair.
 */
public enum TemporaryTokenType {
    SINGLE_VALUE_TOKEN,
    ORGANIZATION_ID_AND_OBJECT_ID_TOKEN
}
