/*
 * Request with a set of tracked object ids, so duplicates collapse, plus one boolean option for
 * configuration scenarios.
 */
package com.garravan.irt.common.dto.request;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AttachDependentObjectsRequest {

    private Set<String> trackedObjectIds;
    private boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario;
}
