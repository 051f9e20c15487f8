/*
 * Holds the agency, scheme and id of an alternative partner and parses them from a name of the
 * form "agency|scheme|id"; equality covers all three fields, so keys can be compared or used in
 * hash maps.
 */
package com.garravan.irt.common.model.partnerdirectory.utils;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifiers of an alternative partner (agency, scheme, id), as encoded in its tracked object
 * name "agency|scheme|id".
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class AlternativePartnerKey {

    private final String agency;
    private final String scheme;
    private final String id;

    /**
     * Splits "agency|scheme|id"; a name without exactly three parts is rejected.
     */
    public static AlternativePartnerKey prepareAlternativePartnerKey(String alternativePartnerObjectName) {
        // Empty tokens are kept, so "a||c" yields an empty scheme and is accepted, while "a|b",
        // "a|b|c|d", an empty name and null all fail the check below.
        String[] parts = StringUtils.splitPreserveAllTokens(alternativePartnerObjectName, "|");
        if (parts == null || parts.length != 3) {
            throw new IllegalArgumentException(String.format(
                "Alternative partner name %s doesn't have the format agency|scheme|id", alternativePartnerObjectName
            ));
        }
        return new AlternativePartnerKey(parts[0], parts[1], parts[2]);
    }
}
