/*
 * Builds UI links to tracked objects from a base URL chosen once at construction.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GarravanObjectLinkBuilder {

    private final String baseUrl;

    public GarravanObjectLinkBuilder(
            @Value("${irt.ui.base-url:}") String uiBaseUrl,
            @Value("${report.url:}") String reportUrl
    ) {
        // irt.ui.base-url wins when non-blank, else report.url, which may itself be empty.
        this.baseUrl = uiBaseUrl != null && !uiBaseUrl.isBlank()
                ? uiBaseUrl
                : reportUrl;
    }

    public String buildTrackedObjectUrl(String trackedObjectId) {
        if (baseUrl == null || baseUrl.isBlank()) {
            return null;
        }
        // The id is form-encoded, so "a b/c" becomes "a+b%2Fc".
        return baseUrl + "/index.html#/ctt/" + URLEncoder.encode(trackedObjectId, StandardCharsets.UTF_8);
    }

}
