/*
 * Static helper that writes migration messages to the debug log and, when a log object is given,
 * to its message list.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class MigrationLogger {

    private MigrationLogger() {
    }

    /**
     * Adds a message to the migration log. A null log (conversion without logging) only writes the
     * message to the application log.
     */
    public static void addMessage(MigrationLogData migrationLogData,
                                  MigrationLogType type,
                                  MigrationLogStage stage,
                                  String message,
                                  String objectName) {
        // The debug line is written even when no log object is passed.
        log.debug("[{}] [{}] {}: {}", type, stage, objectName, message);
        if (migrationLogData == null) {
            return;
        }
        // Locks the log object so concurrent callers of this method add to its ArrayList one at a
        // time.
        synchronized (migrationLogData) {
            migrationLogData.getMessages().add(new MigrationLogData.Message(type, stage, message, objectName));
        }
    }
}
