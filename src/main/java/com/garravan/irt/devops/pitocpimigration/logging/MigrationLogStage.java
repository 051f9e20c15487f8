/*
 * Names the conversion stage that each migration log message comes from.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

/**
 * The conversion step a migration log message comes from.
 */
public enum MigrationLogStage {
    XSLT_SELECTION,
    BPMN_CONVERSION,
    LOCAL_PROCESSES_CREATION,
    MAPPING_CONVERSION,
    B2B_FORMATTING
}
