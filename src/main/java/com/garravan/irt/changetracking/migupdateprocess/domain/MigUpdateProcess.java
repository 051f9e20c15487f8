/*
 * Progress record of one MIG update run, keyed by the request id of its start request. The
 * execution service reads the agent id and MIG name from it to find the MIG, and moves the stage
 * forward.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of one MIG "enable all segments and fields" run, stored in a Hazelcast map.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MigUpdateProcess extends AbstractProgressResult {

    private MigUpdateProcessStage stage;
    private String displayedName;
    private final String agentId;
    private final String objectName;

    /**
     * Copies only the request id, organization, agent and MIG name; stage and displayed name stay
     * null here until set.
     */
    public MigUpdateProcess(StartMigUpdateProcessRequest startMigUpdateProcessRequest) {
        super(startMigUpdateProcessRequest.getRequestId(), startMigUpdateProcessRequest.getOrganizationId());
        this.agentId = startMigUpdateProcessRequest.getAgentId();
        this.objectName = startMigUpdateProcessRequest.getObjectName();
    }
}
