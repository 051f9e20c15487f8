/*
 * Builds the OData $filter text for partner directory parameters from (Pid, Id) pairs or from
 * plain Pids, joining every condition with or. The constructors copy the given collection and
 * leave the other list empty.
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
 * Selects partner directory parameters by (Pid, Id) keys or by Pids; empty selects all.
 */
@Getter
@ToString
@NoArgsConstructor
public class PartnerDirectoryParameterFilterRequest implements Serializable {

    private List<PartnerDirectoryParameterKey> keys = new ArrayList<>();
    private List<String> pids = new ArrayList<>();

    public PartnerDirectoryParameterFilterRequest(List<PartnerDirectoryParameterKey> keys) {
        this.keys = new ArrayList<>(keys);
    }

    /**
     * Accepts any collection, for example a Set of Pids; the copy keeps that collection's
     * iteration order, so the order of conditions in the filter follows it.
     */
    public PartnerDirectoryParameterFilterRequest(Collection<String> pids) {
        this.pids = new ArrayList<>(pids);
    }

    /**
     * @return the OData $filter value (not URL-encoded), empty when nothing is selected, e.g.
     * (Pid eq 'p1' and Id eq 'a') or (Pid eq 'p2' and Id eq 'b')
     */
    public String createFilter() {
        // Key conditions are emitted before Pid conditions: a key (p1, a) plus a Pid p3 gives (Pid
        // eq 'p1' and Id eq 'a') or Pid eq 'p3'.
        List<String> conditions = new ArrayList<>();
        keys.forEach(key -> conditions.add(String.format("(Pid eq '%s' and Id eq '%s')", quote(key.getPid()), quote(key.getId()))));
        pids.forEach(pid -> conditions.add(String.format("Pid eq '%s'", quote(pid))));
        return conditions.stream().collect(Collectors.joining(" or "));
    }

    /**
     * Escapes quotes as the alternative partner filter does, so a'b becomes a''b; null becomes ''
     * so the condition never contains the word null.
     */
    private static String quote(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    @Getter
    @ToString
    @AllArgsConstructor
    public static class PartnerDirectoryParameterKey implements Serializable {
        private final String pid;
        private final String id;
    }
}
