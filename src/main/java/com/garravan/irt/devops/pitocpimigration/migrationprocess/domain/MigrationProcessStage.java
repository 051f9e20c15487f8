/*
 * Stages of a migration process. The process context keeps the current one as the constant's name
 * text rather than as the enum.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

public enum MigrationProcessStage {
    STARTED,
    LICENSE_VALIDATION,
    CONVERSION,
    UPLOAD,
    DEPLOYMENT,
    AGREEMENT_CREATION,
    B2B_SCENARIO_UPDATE,
    FINISHED,
    FAILED
}
