/*
 * Serializable bean with one receiver's settings, keyed by the receiver info string that
 * CPIFlowComponent also carries.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Settings of one receiver of the PI object, identified by its PI receiver info (see
 * MigrationUtils.buildPiReceiverInfo).
 */
@Getter
@Setter
@ToString
public class ReceiverSettings implements Serializable {

    private String piReceiverInfo;
    /** Receivers that are excluded get no branch in the iFlow. */
    private boolean excluded;
    private String migrationTemplateId;
    /**
     * Boxed, so it can stay null (unset), which is distinct from an explicit false.
     */
    private Boolean useCloudConnector;
}
