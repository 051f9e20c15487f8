package com.garravan.irt.common.model.enumeration;

/**
 * Lists the kinds of entries kept in the external configuration store.
 */
public enum ExternalConfigurationStoreEntryType {
    INT_OBJECT_TEST_CONFIG,
    TESTING_TEMPLATE_RUN_MAPPING_CONFIG,
    SCENARIO_MAPPING,
    ANONYMIZATION_VARIABLES
}
