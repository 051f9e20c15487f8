/*
 * Mutable state for one run of an operation mapping migration, created from a request id, an
 * organization id and the originating request. Other fields are filled through Lombok setters as
 * the run proceeds. Fields marked JsonIgnore are left out of Jackson serialization.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class OperationMappingMigrationProcessContext extends MigrationProcessAbstractContext {

    private final OperationMappingMigrationRequest operationMappingMigrationRequest;
    private String agreementId;
    private String b2bMigrationItemId;
    @JsonIgnore
    private boolean enableB2bMigration;
    @JsonIgnore
    private boolean enableDeployMainIflow;
    @JsonIgnore
    private boolean enableActivateAgreement;
    @JsonIgnore
    private TrackedObject iflowTrackedObject;
    @JsonIgnore
    private byte[] bundledModel;
    @JsonIgnore
    private Agent targetAgent;
    @JsonIgnore
    private List<CpiResource> cpiResources;
    @JsonIgnore
    private OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    /**
     * The request field is final, so the class-level Setter skips it and it can only be set here.
     */
    public OperationMappingMigrationProcessContext(String requestId, String organizationId, OperationMappingMigrationRequest operationMappingMigrationRequest) {
        super(requestId, organizationId);
        this.operationMappingMigrationRequest = operationMappingMigrationRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Operation mapping migration process";
    }

    /**
     * Hands back the same request given at construction, so it stays the process request for the
     * whole run.
     */
    @Override
    public AbstractProcessRequest getProcessRequest() {
        return operationMappingMigrationRequest;
    }

    /**
     * Writes the enum constant's name into the inherited string stage field. A null argument
     * throws NullPointerException when name() is called.
     */
    public void setStage(MigrationProcessStage migrationProcessStage) {
        this.stage = migrationProcessStage.name();
    }
}
