/*
 * Splits each trimmed version on dots and walks the parts pairwise, stopping at the first unequal
 * pair and returning -1, 0 or 1.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares dotted version numbers part by part ("1.0.10" is newer than "1.0.9"). Numeric parts are
 * compared as numbers, other parts as text; a missing part counts as 0 and a blank version is the
 * oldest.
 */
public class VersionNumberComparator implements Comparator<String> {

    @Override
    public int compare(String version1, String version2) {
        if (StringUtils.isBlank(version1) || StringUtils.isBlank(version2)) {
            // A blank version sorts before a non-blank one and two blanks are equal:
            // Boolean.compare(false, true) is -1.
            return Boolean.compare(StringUtils.isNotBlank(version1), StringUtils.isNotBlank(version2));
        }
        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // Padding the shorter version with "0" makes "1.0" equal to "1.0.0".
            String part1 = i < parts1.length ? parts1[i] : "0";
            String part2 = i < parts2.length ? parts2[i] : "0";
            int result;
            if (StringUtils.isNumeric(part1) && StringUtils.isNumeric(part2)) {
                // BigInteger copes with parts too long for long, so "10" beats "9"; a pair such as
                // "9" and "rc1" falls back to String order.
                result = new java.math.BigInteger(part1).compareTo(new java.math.BigInteger(part2));
            } else {
                result = part1.compareTo(part2);
            }
            if (result != 0) {
                // signum keeps the result in -1..1, because String.compareTo can return larger
                // magnitudes.
                return Integer.signum(result);
            }
        }
        return 0;
    }
}
