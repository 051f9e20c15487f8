/*
 * Serializable bean for one service interface operation: its id, its name and whether it is
 * synchronous.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.garravan.integration.directory.dto.DesignObjectID;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An operation of a PI service interface as the conversion needs it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class OperationEntity implements Serializable {

    /**
     * Directory design object id of the operation.
     */
    private DesignObjectID operationId;
    private String operationName;
    /** Synchronous operations become a Request Reply in the iFlow. */
    private boolean synchronous;
}
