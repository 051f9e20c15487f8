/*
 * Base type of every security content request. It is Serializable, which lets it travel inside the
 * process object that the manager stores in the Hazelcast map.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Common part of every security content request: which object of which agent, and what to do.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public abstract class SecurityContentRequestDto implements Serializable {

    private String agentId;
    private String name;
    private TrackedObjectType objectType;
    private Operation operation;

    /**
     * DELETE selects the deletion branch of the pipeline and skips the credential update after
     * synchronization, while CREATE and UPDATE both take the submission branch.
     */
    public enum Operation {
        CREATE,
        UPDATE,
        DELETE
    }
}
