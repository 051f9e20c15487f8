/*
 * Describes one tracked object by id and name, together with its agent and that agent's system id,
 * and whether the condition applies to its internal payload. Equality compares all five fields.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tracked object a tagging rule could be applied to.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class SuggestedObject {
    private String trackedObjectId;
    private String objectName;
    private String agentId;
    private String agentSystemId;
    private boolean applyConditionToInternalPayload;
}
