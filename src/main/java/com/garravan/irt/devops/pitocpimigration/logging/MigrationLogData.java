/*
 * Serializable list of migration log messages, each holding type, stage, text and the name of the
 * object it concerns. MigrationLogger appends to the list under a lock on this object.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Messages collected while one PI object is migrated, shown to the user with the result.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MigrationLogData implements Serializable {

    /**
     * Starts empty; MigrationLogger adds to it while holding this object's lock.
     */
    private List<Message> messages = new ArrayList<>();

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class Message implements Serializable {
        private MigrationLogType type;
        private MigrationLogStage stage;
        private String message;
        private String objectName;
    }
}
