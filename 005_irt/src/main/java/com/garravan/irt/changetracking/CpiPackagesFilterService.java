/*
 * Decides whether a CPI package is excluded by matching its technical name against prefixes read
 * once from the irt.config.exclude-package-prefixes property, which defaults to empty.
 */
package com.garravan.irt.changetracking;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CpiPackagesFilterService {

    private final List<String> excludePackagePrefixes = new ArrayList<>();

    /**
     * Blank entries are dropped and the rest trimmed; for example, values " ab_ " and " " leave
     * the single prefix "ab_".
     */
    public CpiPackagesFilterService(@Value("${irt.config.exclude-package-prefixes:}") List<String> excludePackagePrefixes) {
        if (excludePackagePrefixes != null) {
            for (String excludePackagePrefix : excludePackagePrefixes) {
                if (StringUtils.isNotBlank(excludePackagePrefix)) {
                    this.excludePackagePrefixes.add(excludePackagePrefix.trim());
                }
            }
        }
    }

    public List<String> getExcludePackagePrefixes() {
        return excludePackagePrefixes;
    }

    /**
     * Matching is a case-sensitive startsWith that stops at the first hit: prefix ab_ skips
     * ab_orders but not AB_orders or x_ab_orders. With no prefixes, every package is kept.
     */
    public boolean checkIfPackageShouldBeSkipped(String packageTechnicalName) {
        if (CollectionUtils.isEmpty(excludePackagePrefixes)) {
            return false;
        }
        boolean shouldBeSkipped = false;
        for (String excludePackagePrefix : excludePackagePrefixes) {
            if (packageTechnicalName.startsWith(excludePackagePrefix)) {
                shouldBeSkipped = true;
                break;
            }
        }
        return shouldBeSkipped;
    }

}
