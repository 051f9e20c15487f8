/*
 * Builds Spring HttpHeaders from a plain string map, dropping any key that starts with an ignored
 * prefix, equals an ignored property name or equals a listed CPI header. Every comparison ignores
 * case.
 */
package com.garravan.irt.common.utils;

import com.garravan.irt.pro.integration.util.IntegrationConstants;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;

public class HttpHeadersFilterUtils {

    /**
     * A null map fails on entrySet with NullPointerException. An empty map yields empty headers.
     */
    public static HttpHeaders filterHeaders(Map<String, String> headersMap) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (Map.Entry<String, String> messageProperty : headersMap.entrySet()) {
            boolean ignored = false;
            for (String ignoredPropertyPrefix : IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES) {
                if (StringUtils.startsWithIgnoreCase(messageProperty.getKey(), ignoredPropertyPrefix)) {
                    ignored = true;
                    break;
                }
            }
            if (ignored || StringUtils.equalsAnyIgnoreCase(messageProperty.getKey(), IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTIES)) {
                continue;
            }
            if (StringUtils.equalsAnyIgnoreCase(messageProperty.getKey(), IntegrationConstants.ProTestingConstants.DEFAULT_CPI_HTTP_HEADERS)) {
                continue;
            }
            // set replaces any earlier value. Because HttpHeaders matches names without regard to
            // case, map keys differing only in case end up as one header, and the last one
            // iterated wins.
            httpHeaders.set(messageProperty.getKey(), messageProperty.getValue());
        }
        return httpHeaders;
    }
}
