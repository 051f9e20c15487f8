/*
 * Read by IntegrationRestClient for public APIs only; a null value in RequestContext is treated as
 * BASIC.
 */
package com.garravan.integration.common.entity;

/**
 * How the APIs of a remote system are called: with the user and password of the connection
 * (BASIC) or with a bearer token from an OAuth client credentials flow (OAUTH).
 */
public enum AuthenticationType {
    BASIC,
    OAUTH
}
