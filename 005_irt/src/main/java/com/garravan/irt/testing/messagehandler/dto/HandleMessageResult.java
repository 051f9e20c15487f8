/*
 * Immutable outcome of handling one received message, built only through the static factories. A
 * failure carries an error message and no entity. A success may carry a created Message or
 * TestRunResult, plus whether it was persisted.
 */
package com.garravan.irt.testing.messagehandler.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class HandleMessageResult implements Serializable {

    private final boolean success;
    private final String errorMessage;
    private final boolean persistedInDb;
    private final Message createdMessage;
    private final TestRunResult createdTestRunResult;

    /**
     * With neither entity set, getCreatedEntity returns null.
     */
    public static HandleMessageResult successfulWithoutMessageCreation() {
        return new HandleMessageResult(true, null, false,
            null, null);
    }

    public static HandleMessageResult failed(String errorMessage) {
        return new HandleMessageResult(false, errorMessage, false,
            null, null);
    }


    /**
     * The caller decides persistedInDb, so a message can be reported created but not stored.
     */
    public static HandleMessageResult successful(Message createdMessage, boolean persistedInDb) {
        return new HandleMessageResult(true, null, persistedInDb,
            createdMessage, null);
    }

    /**
     * This factory always reports persistedInDb as true.
     */
    public static HandleMessageResult successful(TestRunResult createdTestRunResult) {
        return new HandleMessageResult(true, null, true,
            null, createdTestRunResult);
    }

    /**
     * The factories set at most one entity, so the message-first order only matters if the
     * constructor is called directly. JsonIgnore keeps this derived value out of JSON output.
     */
    @JsonIgnore
    public AbstractEntity getCreatedEntity() {
        if (createdMessage != null) {
            return createdMessage;
        } else if (createdTestRunResult != null) {
            return createdTestRunResult;
        } else {
            return null;
        }
    }
}
