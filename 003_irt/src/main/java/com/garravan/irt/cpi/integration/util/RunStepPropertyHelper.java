/*
 * Decides whether a run step property is hidden by default by comparing its name, ignoring case,
 * against three constant lists: name prefixes, exact property names and default HTTP header names.
 * The first list that matches returns true, and false means no list matched.
 */
package com.garravan.irt.cpi.integration.util;

import com.garravan.irt.common.model.RunStepProperty;

import org.apache.commons.lang3.StringUtils;

import static com.garravan.irt.pro.integration.util.IntegrationConstants.ProTestingConstants.DEFAULT_CPI_HTTP_HEADERS;
import static com.garravan.irt.pro.integration.util.IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTIES;
import static com.garravan.irt.pro.integration.util.IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES;

public class RunStepPropertyHelper {

    public static boolean isIgnoredByDefault(RunStepProperty runStepProperty) {
        String propertyName = runStepProperty.getName();
        // For example, a name that starts with any listed prefix in any letter case returns true
        // right away, without checking the exact-name lists.
        for (String ignoredPropertyPrefix : DEFAULT_IGNORED_PROPERTY_PREFIXES) {
            if (StringUtils.startsWithIgnoreCase(propertyName, ignoredPropertyPrefix)) {
                return true;
            }
        }

        if (StringUtils.equalsAnyIgnoreCase(propertyName, DEFAULT_IGNORED_PROPERTIES)) {
            return true;
        }

        if (StringUtils.equalsAnyIgnoreCase(propertyName, DEFAULT_CPI_HTTP_HEADERS)) {
            return true;
        }

        return false;
    }
}
