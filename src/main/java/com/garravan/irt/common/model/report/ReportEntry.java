/*
 * Groups the report items produced for one inbound message, identified by originInboundMessageId;
 * the result list starts empty.
 */
package com.garravan.irt.common.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The results produced for one inbound message of a test run.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ReportEntry implements Serializable {

    private String originInboundMessageId;
    private List<ReportEntryItem> results = new ArrayList<>();
}
