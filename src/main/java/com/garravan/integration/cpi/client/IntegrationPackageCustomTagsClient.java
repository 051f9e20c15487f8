/*
 * Reads the custom tags of one integration package from the public API and maps each result entry
 * to a CustomTag, using only the injected rest client.
 */
package com.garravan.integration.cpi.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeKey;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.tags.CustomTag;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * <ul>
 * <li>GET /api/v1/IntegrationPackages('{packageId}')/CustomTags  entries {Name, Value}</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class IntegrationPackageCustomTagsClient {

    private final IntegrationRestClient integrationRestClient;

    public List<CustomTag> getCustomTags(RequestContext requestContext, String packageId) {
        // The package id goes through encodeKey before it is placed between the quotes of the
        // OData key. readList then maps the entries of the answer to CustomTag objects.
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.CPI_PUBLIC, "/IntegrationPackages('" + encodeKey(packageId) + "')/CustomTags"),
            CustomTag.class
        );
    }
}
