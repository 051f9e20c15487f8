/*
 * Exposes the ids of an agent's runtime profiles through the facade by reducing the profile list
 * from EdgeIntegrationCellService to a set of ids.
 */
package com.garravan.irt.service.edgeintegrationcell;

import com.garravan.irt.common.dto.edgeintegrationcell.RuntimeLocationInfo;
import com.garravan.irt.common.facade.RuntimeProfileAvailabilityFacade;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RuntimeProfileAvailabilityService implements RuntimeProfileAvailabilityFacade {

    private final EdgeIntegrationCellService edgeIntegrationCellService;

    /**
     * Duplicate ids collapse in the set, and "iflmap" is always present unless the agent lookup
     * throws.
     */
    @Override
    public Set<String> getAvailableRuntimeProfileIds(String agentId, String organizationId) {
        return edgeIntegrationCellService.getRuntimeProfiles(agentId, organizationId).stream()
            .map(RuntimeLocationInfo::getId)
            .collect(Collectors.toSet());
    }
}
