/*
 * Carries the parsed CSV rows and, for each of four name kinds, the column indexes that hold it.
 * The rows are left out of toString output.
 */
package com.garravan.irt.changetracking.tag.tagsimport.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
@Builder
public class ParseCsvPayloadResult {

    @ToString.Exclude
    private List<String[]> csvRows;
    private int[] tagNameColumnIndexes;
    private int[] integrationObjectNameColumnIndexes;
    private int[] senderChannelNameColumnIndexes;
    private int[] receiverChannelNameColumnIndexes;
}
