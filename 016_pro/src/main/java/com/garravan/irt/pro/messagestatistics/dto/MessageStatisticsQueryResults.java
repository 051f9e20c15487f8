/*
 * Holds one statistics query reply: its result metadata plus the column and row data.
 */
package com.garravan.irt.pro.messagestatistics.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class MessageStatisticsQueryResults {

    private ResultData resultData;
    private ResultMetadata resultMetadata;
}
