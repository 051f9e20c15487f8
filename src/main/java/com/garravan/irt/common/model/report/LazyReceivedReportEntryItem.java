/*
 * A received report item that holds only the id of its comparison result; the caller passes a
 * lookup function to getItem to load the full ReceivedReportEntryItem.
 */
package com.garravan.irt.common.model.report;

import java.util.function.Function;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A received message whose comparison result is stored separately and loaded only when the report
 * row is written.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class LazyReceivedReportEntryItem extends ReportEntryItem {

    private String compareResultId;

    @Override
    public boolean isReceived() {
        return true;
    }

    /**
     * Loads the full item by the compare result id; null when it is not available.
     */
    public ReceivedReportEntryItem getItem(Function<String, ReceivedReportEntryItem> entryFetcher) {
        // The id is passed on as is, even when null, so the result depends entirely on the given
        // function.
        return entryFetcher.apply(compareResultId);
    }
}
