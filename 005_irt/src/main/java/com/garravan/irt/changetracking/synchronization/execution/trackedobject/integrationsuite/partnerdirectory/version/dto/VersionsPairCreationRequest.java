/*
 * Carries the inputs for one pair-creation run; Lombok generates the accessors, both constructors,
 * a builder and toString.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
public class VersionsPairCreationRequest {

    /**
     * Keyed by tracked object name; PartnerVersionsPairCreator removes entries as it matches them,
     * so this map must be mutable and is changed by the call.
     */
    private Map<String, TrackedObject> lastRegisteredVersionsMap;

    private TrackedObjectType trackedObjectType;

    /**
     * Null or empty means no name filter is applied.
     */
    private Set<String> objectNamesToSynchronize;

    private Agent agent;

}
