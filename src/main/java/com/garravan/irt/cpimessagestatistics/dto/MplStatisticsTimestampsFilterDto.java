/*
 * Both dates come from single-log queries on LogStart, ascending for the earliest and descending
 * for the latest, with no period or iFlow filter.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The period for which message processing logs are available on the runtime (null when none).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MplStatisticsTimestampsFilterDto {
    private Date earliestLogStart;
    private Date latestLogStart;
}
