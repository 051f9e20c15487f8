/*
 * Report item for a received message, with the content diff and lists of dynamic configuration and
 * message property differences.
 */
package com.garravan.irt.common.model.report;

import com.garravan.diff.core.dto.DiffReport;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A received message with its differences from the expected one.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ReceivedReportEntryItem extends ReportEntryItem {

    private DiffReport differences;
    /**
     * Both lists start empty, so having no differences means an empty list, not null.
     */
    private List<String> dynamicConfigurationDifferences = new ArrayList<>();
    private List<String> messagePropertiesDifferences = new ArrayList<>();

    @Override
    public boolean isReceived() {
        return true;
    }
}
