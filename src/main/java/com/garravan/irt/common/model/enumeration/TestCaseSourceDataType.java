package com.garravan.irt.common.model.enumeration;

/**
 * Lists where a test case's data came from, with UNKNOWN as the fallback.
 */
public enum TestCaseSourceDataType {
    RECORDING,
    MANUAL_UPLOAD,
    MANUAL_UPLOAD_FROM_ARCHIVE,
    ALERT,
    TESTING_RESULTS,
    UNKNOWN
}
