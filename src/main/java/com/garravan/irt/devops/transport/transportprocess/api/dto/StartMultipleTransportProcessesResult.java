/*
 * Outcome of starting several transport processes at once, split into the started process ids and
 * the per-transport failures.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Ids of the processes that were started, and for each transport that could not be started the
 * reason (transport id to error message).
 */
@Getter
@ToString
@NoArgsConstructor
public class StartMultipleTransportProcessesResult implements Serializable {

    /**
     * Final with only a getter, so callers add to the returned list instead of replacing it.
     */
    private final List<String> registeredTransportProcessIds = new ArrayList<>();

    /**
     * Insertion order is kept; one message per transport id, so a later put for the same id
     * replaces the earlier one.
     */
    private final Map<String, String> transportIdToErrorMessage = new LinkedHashMap<>();
}
