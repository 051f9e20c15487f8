package com.garravan.irt.common.model.enumeration;

/**
 * Tells whether testing results go out as one Excel file or bundled CSVs.
 */
public enum TestingReportType {
    EXCEL_REPORT,
    BUNDLED_CSV_REPORT
}
