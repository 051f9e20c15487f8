/*
 * Fetches the custom tags of one integration package from the agent's tenant and keeps only tags
 * whose value is non-empty.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CustomTagsRetriever {
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient;

    /**
     * Tags whose value is null or "" are dropped, while whitespace-only values are kept; the
     * remaining tags stay in the order the client returned them.
     */
    public List<CustomTag> getCustomTags(String packageId, Agent agent) {
        // The context is built from the agent alone, with no runtime location id, so the package
        // is looked up on the agent's main tenant.
        RequestContext sourceRequestContext = requestContextCreationService.createRequestContext(agent);
        List<CustomTag> customTagList = integrationPackageCustomTagsClient.getCustomTags(sourceRequestContext, packageId);

        return customTagList.stream()
                .filter(customTag -> StringUtils.isNotEmpty(customTag.getValue()))
                .collect(Collectors.toList());
    }
}
