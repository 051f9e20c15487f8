/*
 * Each constant pairs an API root path with the host that serves it.
 * IntegrationRestClient.buildUri puts the tenant URL before the root when webApi is true and the
 * public API URL otherwise. createAuthHeaders always uses basic authentication for web APIs.
 */
package com.garravan.integration.common.client;

/**
 * The remote APIs the integration clients call, with the host they live on and their root path.
 */
public enum IntegrationApi {

    /**
     * Cloud Integration OData API (public API host).
     */
    CPI_PUBLIC("/api/v1", false),
    /**
     * Cloud Integration web UI APIs (tenant host, always basic authentication).
     */
    CPI_WEB("/itspaces", true),
    /**
     * Trading Partner Management and Integration Advisor API (public API host).
     */
    TPM("/api/1.0", false),
    /**
     * API Management API portal (public API host of the API Management agent).
     */
    API_MANAGEMENT("/apiportal/api/1.0", false),
    /**
     * Event Mesh management API (public API host of the Event Mesh agent).
     */
    EVENT_MESH("/hub/rest/api/v1/management/messaging", false);

    /**
     * Appended after the base URL and before the caller's encoded path, so it starts with a slash
     * and has none at the end.
     */
    private final String rootPath;
    private final boolean webApi;

    IntegrationApi(String rootPath, boolean webApi) {
        this.rootPath = rootPath;
        this.webApi = webApi;
    }

    public String getRootPath() {
        return rootPath;
    }

    public boolean isWebApi() {
        return webApi;
    }
}
