/*
 * Reads and creates integration packages through the tenant's web workspace OData service, not the
 * public API. getIntegrationPackages builds the query, fetches the answer as raw text through the
 * shared IntegrationRestClient and maps each entry of d.results by hand. The two lookups by name
 * reuse it with a TechnicalName filter and then pick the exact match. createIntegrationPackage
 * posts a JSON body with a fixed property order. The class holds no state of its own besides the
 * injected rest client.
 */
package com.garravan.integration.cpi.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeQueryParam;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Design-time packages through the web workspace API of the tenant.
 * <ul>
 * <li>GET /itspaces/odata/1.0/workspace.svc/ContentEntities.ContentPackages?$format=json[&amp;$filter=TechnicalName eq '{name}']
 * answer {"d":{"results":[{reg_id, TechnicalName, DisplayName, Version}]}}</li>
 * <li>POST /itspaces/odata/1.0/workspace.svc/ContentEntities.ContentPackages
 * body {TechnicalName, DisplayName, ShortText, Vendor, Version, Category: "Integration"}</li>
 * </ul>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class IntegrationPackageClient {

    /**
     * The /itspaces prefix shown in the class comment is not part of this path, so it has to come
     * from how IntegrationRestClient resolves IntegrationApi.CPI_WEB.
     */
    private static final String PACKAGES_PATH = "/odata/1.0/workspace.svc/ContentEntities.ContentPackages";

    private final IntegrationRestClient integrationRestClient;

    /**
     * @param technicalName only the package with this technical name; null lists all packages
     * @throws ClientIntegrationException when the answer is not the expected JSON
     */
    public List<IntegrationPackage> getIntegrationPackages(RequestContext requestContext, String technicalName) {
        // $format=json is always sent so that the answer can be parsed with JSONObject below; any
        // further option is joined with &.
        String path = PACKAGES_PATH + "?$format=json";
        if (technicalName != null) {
            // Single quotes inside the name are doubled because an OData string literal ends at a
            // lone quote. For example, a'b becomes TechnicalName eq 'a''b'. The whole expression
            // is then encoded as one query value.
            path += "&$filter=" + encodeQueryParam("TechnicalName eq '" + technicalName.replace("'", "''") + "'");
        }
        // The answer is read as a plain string rather than as a tree, so that the raw text can be
        // quoted in the error below.
        String response = integrationRestClient.getString(requestContext, IntegrationApi.CPI_WEB, path);
        try {
            // A missing d or results, or an answer that is not an object, raises JSONException. An
            // empty results array gives an empty list, not an error.
            JSONArray results = new JSONObject(response).getJSONObject("d").getJSONArray("results");
            List<IntegrationPackage> packages = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject entry = results.getJSONObject(i);
                IntegrationPackage integrationPackage = new IntegrationPackage();
                // reg_id and TechnicalName are required because getString throws when they are
                // absent. DisplayName and Version fall back to null through optString.
                integrationPackage.setExternalId(entry.getString("reg_id"));
                integrationPackage.setTechnicalName(entry.getString("TechnicalName"));
                integrationPackage.setDisplayedName(entry.optString("DisplayName", null));
                integrationPackage.setVersion(entry.optString("Version", null));
                packages.add(integrationPackage);
            }
            return packages;
        } catch (JSONException ex) {
            // The answer is cut to 300 characters so that a large body does not flood the message;
            // the JSON exception is kept as the cause.
            throw new ClientIntegrationException(
                "Unexpected answer of the workspace API: " + StringUtils.abbreviate(response, 300), ex
            );
        }
    }

    /**
     * @throws ClientIntegrationException when there is no such package
     */
    public IntegrationPackage getIntegrationPackageByTechnicalName(RequestContext requestContext, String technicalName) {
        return getIntegrationPackageByTechnicalName(requestContext, technicalName, true);
    }

    /**
     * @param failIfNotFound true throws ClientIntegrationException for a missing package, false
     *                       returns null
     */
    public IntegrationPackage getIntegrationPackageByTechnicalName(RequestContext requestContext, String technicalName, boolean failIfNotFound) {
        // The server filter already narrows the list by name. The exact comparison here still
        // drops entries with another name and takes the first of several matches. With a null
        // technicalName the unfiltered list is read, and only an entry whose name is null could
        // match.
        IntegrationPackage integrationPackage = getIntegrationPackages(requestContext, technicalName).stream()
            .filter(candidate -> StringUtils.equals(candidate.getTechnicalName(), technicalName))
            .findFirst()
            .orElse(null);
        // Only a missing package with failIfNotFound set throws; in every other case the found
        // package or null is returned.
        if (integrationPackage == null && failIfNotFound) {
            throw new ClientIntegrationException(String.format("Integration package %s is not found", technicalName));
        }
        return integrationPackage;
    }

    /**
     * Nothing is returned, so a caller that needs the reg_id of the new package has to read it
     * back with getIntegrationPackageByTechnicalName.
     */
    public void createIntegrationPackage(RequestContext requestContext, CreateOrUpdatePackageRequest createOrUpdatePackageRequest) {
        log.debug("#createIntegrationPackage: {}", createOrUpdatePackageRequest);
        // LinkedHashMap keeps the property order of the class comment in the serialized body. Null
        // request fields are still put in as keys, and sendJson decides how they are sent.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("TechnicalName", createOrUpdatePackageRequest.getTechnicalName());
        body.put("DisplayName", createOrUpdatePackageRequest.getDisplayName());
        body.put("ShortText", createOrUpdatePackageRequest.getShortDescription());
        body.put("Vendor", createOrUpdatePackageRequest.getVendor());
        body.put("Version", createOrUpdatePackageRequest.getVersion());
        // Category is fixed, so this method only ever creates packages of the Integration
        // category.
        body.put("Category", "Integration");
        integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_WEB, HttpMethod.POST, PACKAGES_PATH, body);
    }
}
