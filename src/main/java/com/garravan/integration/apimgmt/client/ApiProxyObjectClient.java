/*
 * Handles proxy listing, inner-object listing and bundle transport for API proxies through the
 * shared IntegrationRestClient, always against IntegrationApi.API_MANAGEMENT with paths under it.
 * JSON listings go through IntegrationRestClient.readList into ApiProxyMetaData, and bundles move
 * as raw bytes. The class holds no state besides the injected client, so its calls are independent
 * and need no particular order.
 */
package com.garravan.integration.apimgmt.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeKey;

import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * API proxies of the API portal.
 * <ul>
 * <li>GET /apiportal/api/1.0/Management.svc/APIProxies  entries {name, title, version, state, service_code,
 * isVersioned, isChanged, life_cycle:{changed_by, changed_at}}</li>
 * <li>GET /apiportal/api/1.0/Management.svc/APIProxies('{name}')/policies | /proxyEndPoints | /targetEndPoints
 * | /fileResources  entries {name, life_cycle}</li>
 * <li>POST /apiportal/api/1.0/Transport.svc/APIProxies  body the proxy zip (application/octet-stream)</li>
 * </ul>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ApiProxyObjectClient {

    /**
     * Folder names of inner objects in a proxy bundle and the navigation properties listing them.
     */
    private static final Map<String, String> INNER_OBJECT_TYPE_TO_NAVIGATION_PROPERTY = Map.of(
        "Policy", "policies",
        "APIProxyEndPoint", "proxyEndPoints",
        "APITargetEndPoint", "targetEndPoints",
        "FileResource", "fileResources"
    );

    /**
     * Injected through the Lombok-generated constructor; every request goes through it.
     */
    private final IntegrationRestClient integrationRestClient;

    public List<ApiProxyMetaData> getApiObjectMetaData(RequestContext requestContext) {
        // A single GET on the proxy collection; the result is the list readList builds from its
        // JSON.
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.API_MANAGEMENT, "/Management.svc/APIProxies"),
            ApiProxyMetaData.class
        );
    }

    /**
     * @param innerObjectTypes bundle folder names: Policy, APIProxyEndPoint, APITargetEndPoint, FileResource;
     *                         other types are skipped
     * @return metadata keyed by "{type}|{name}"
     */
    public Map<String, ApiProxyMetaData> getApiObjectMetaDataForInnerObjects(RequestContext requestContext, String apiProxyName, Set<String> innerObjectTypes) {
        // LinkedHashMap keeps insertion order: types in the iteration order of the given set, and
        // within a type the order the portal lists them.
        Map<String, ApiProxyMetaData> result = new LinkedHashMap<>();
        for (String innerObjectType : innerObjectTypes) {
            // Map.of maps reject null lookups, so a null type in the set throws
            // NullPointerException here.
            String navigationProperty = INNER_OBJECT_TYPE_TO_NAVIGATION_PROPERTY.get(innerObjectType);
            if (navigationProperty == null) {
                log.debug("Inner object type {} of API proxy {} has no metadata listing", innerObjectType, apiProxyName);
                continue;
            }
            // One GET per known type; the proxy name goes through encodeKey before it is placed
            // between the quotes of the OData key.
            List<ApiProxyMetaData> innerObjects = IntegrationRestClient.readList(
                integrationRestClient.getJson(
                    requestContext,
                    IntegrationApi.API_MANAGEMENT,
                    "/Management.svc/APIProxies('" + encodeKey(apiProxyName) + "')/" + navigationProperty
                ),
                ApiProxyMetaData.class
            );
            // Example key: "Policy|CheckQuota". A second object with the same type and name
            // replaces the first.
            innerObjects.forEach(innerObject -> result.put(innerObjectType + "|" + innerObject.getName(), innerObject));
        }
        return result;
    }

    /**
     * Exports the proxy bundle (zip) of the proxy of that name.
     */
    public byte[] downloadApiProxy(RequestContext requestContext, String apiProxyName) {
        log.debug("#downloadApiProxy: {}", apiProxyName);
        // The name travels as a query parameter through encodeQueryParam, unlike the path keys
        // elsewhere, which use encodeKey.
        return integrationRestClient.getBytes(requestContext, IntegrationApi.API_MANAGEMENT, "/Transport.svc/APIProxies?name=" + IntegrationRestClient.encodeQueryParam(apiProxyName));
    }

    /**
     * Imports the proxy bundle, creating or overwriting the proxy of that name.
     */
    public void uploadApiProxy(RequestContext requestContext, String apiProxyName, byte[] bundledModel) {
        log.debug("#uploadApiProxy: {}", apiProxyName);
        // apiProxyName is used only for logging; the request carries nothing but the bundle bytes
        // as application/octet-stream, and the response is discarded.
        integrationRestClient.exchange(
            requestContext, IntegrationApi.API_MANAGEMENT, HttpMethod.POST, "/Transport.svc/APIProxies", bundledModel, MediaType.APPLICATION_OCTET_STREAM
        );
    }
}
