/*
 * Builds the OData $filter text for alternative partners from (Agency, Scheme, Id) triples or from
 * Pids. Each constructor copies its input and leaves the other list empty; the no-argument form
 * yields an empty filter.
 */
package com.garravan.integration.cpi.entity.partner_directory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Selects alternative partners by (Agency, Scheme, Id) keys or by Pids; empty selects all.
 */
@Getter
@ToString
@NoArgsConstructor
public class AlternativePartnerFilterRequest implements Serializable {

    private List<AlternativePartnerKey> keys = new ArrayList<>();
    private List<String> pids = new ArrayList<>();

    public AlternativePartnerFilterRequest(List<AlternativePartnerKey> keys) {
        this.keys = new ArrayList<>(keys);
    }

    public AlternativePartnerFilterRequest(Collection<String> pids) {
        this.pids = new ArrayList<>(pids);
    }

    /**
     * @return the OData $filter value (not URL-encoded), empty when nothing is selected
     */
    public String createAlternativePartnerKeyFilter() {
        // Conditions are or-joined. For example, the triples (A,S,1) and (A,S,2) give (Agency eq
        // 'A' and Scheme eq 'S' and Id eq '1') or (Agency eq 'A' and Scheme eq 'S' and Id eq '2'),
        // and an empty list joins to the empty string.
        List<String> conditions = new ArrayList<>();
        keys.forEach(key -> conditions.add(String.format(
            "(Agency eq '%s' and Scheme eq '%s' and Id eq '%s')", quote(key.getAgency()), quote(key.getScheme()), quote(key.getId())
        )));
        pids.forEach(pid -> conditions.add(String.format("Pid eq '%s'", quote(pid))));
        return conditions.stream().collect(Collectors.joining(" or "));
    }

    /**
     * Doubles single quotes for OData literals, so a'b becomes a''b; null becomes an empty text.
     */
    private static String quote(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    @Getter
    @ToString
    @AllArgsConstructor
    public static class AlternativePartnerKey implements Serializable {
        private final String agency;
        private final String scheme;
        private final String id;
    }
}
