/*
 * Lists the license checks that apply to PI to CPI migration.
 */
package com.garravan.irt.common.model.enumeration;

public enum LicenseValidationType {
    PI_TO_CPI_MIGRATION,
    PI_TO_CPI_MIGRATION_B2B_PROFILE
}
