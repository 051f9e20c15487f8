package com.garravan.irt.common.model.enumeration;

/**
 * Lists the kinds of entity that events can refer to.
 */
public enum EntityType {
    AGENT,
    INTEGRATION_OBJECT,
    RECORDING_REQUEST,
    TEST_RUN,
    TEST_RUN_RESULT,
    MESSAGE,
    TESTING_TEMPLATE,
    TESTING_TEMPLATE_RUN
}
