/*
 * Response wrapping a list of short items; the outer class has only an all-args constructor, so it
 * is built with its list in one call.
 */
package com.garravan.irt.common.model.testingtool.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class GetUnexpectedTestRunResultsResponse {

    private List<MessageInterfaceShortDataItem> items;

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    public static class MessageInterfaceShortDataItem {

        private String testRunResultId;

        private String modelStepId;

        private Integer childCount;

        private String branchId;

        private String activity;

        private Integer splitIndex;

        private Integer multicastIndex;

        private String garravanSplitIndex;

        private String garravanMulticastIndex;
    }
}
