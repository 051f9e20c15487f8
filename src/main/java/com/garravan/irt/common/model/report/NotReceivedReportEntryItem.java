/*
 * Report item for an expected message that never arrived; isReceived always answers false.
 */
package com.garravan.irt.common.model.report;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An expected message that the test run did not produce.
 */
@NoArgsConstructor
@ToString(callSuper = true)
public class NotReceivedReportEntryItem extends ReportEntryItem {

    @Override
    public boolean isReceived() {
        return false;
    }
}
