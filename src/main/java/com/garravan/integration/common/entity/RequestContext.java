/*
 * Carries the per-tenant settings that IntegrationRestClient turns into URLs and authentication.
 * Web API calls use url with username and password; public API calls use publicApiUrl, or url,
 * with basic or OAuth credentials. toBuilder lets callers copy a context and change single fields,
 * and toString leaves out both secrets.
 */
package com.garravan.integration.common.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Everything a client of the integration.cpi / tpm / apimgmt packages needs to call one remote
 * tenant: where it is, how to authenticate, and the runtime (edge cell) the call is about.
 */
@Getter
@Setter
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = {"password", "clientSecret"})
public class RequestContext implements Serializable {

    private String agentId;
    private String systemId;

    /**
     * Tenant URL (protocol://host:port) used for the web APIs.
     */
    private String url;

    /**
     * User and password of the web APIs, and of the public API when authenticationType is BASIC.
     */
    private String username;
    private String password;

    /**
     * How the public API is called; null means BASIC.
     */
    private AuthenticationType authenticationType;

    /**
     * Base URL of the public API host (the "url" of an API service key), without a path. When
     * blank, {@link #url} is used.
     */
    private String publicApiUrl;

    /**
     * Token endpoint, client id and secret of the OAuth client credentials flow (OAUTH only).
     */
    private String oauthUrl;
    private String clientId;
    private String clientSecret;

    /**
     * Runtime location (edge integration cell) the call is about; blank means the cloud runtime.
     */
    private String runtimeLocationId;

    /**
     * URL of the runtime that processes messages (message processing host or edge cell istio URL).
     */
    private String runtimeUrl;

    /**
     * Whether messages sent with this context to an IFlow endpoint need a CSRF token first.
     */
    private boolean csrfProtected;

    /**
     * @return the tenant URL without a trailing slash
     */
    public String resolveWebApiBaseUrl() {
        // Removes only one trailing slash. buildUri then appends a root path that starts with a
        // slash, so one slash separates them.
        return StringUtils.removeEnd(url, "/");
    }

    /**
     * @return the public API URL without a trailing slash, falling back to the tenant URL
     */
    public String resolvePublicApiBaseUrl() {
        // When publicApiUrl is blank, both methods return the same base, so public and web API
        // calls share one host and one CSRF key prefix.
        return StringUtils.isNotBlank(publicApiUrl) ? StringUtils.removeEnd(publicApiUrl, "/") : resolveWebApiBaseUrl();
    }
}
