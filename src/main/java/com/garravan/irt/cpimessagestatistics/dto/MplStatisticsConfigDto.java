/*
 * Stored by MplStatisticsService as the JSON value of an organization property; creationDate is
 * set on the first save and lastChangeDate on each update.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Whether message statistics are enabled for an agent.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MplStatisticsConfigDto implements Serializable {
    private String agentId;
    private boolean enabled;
    private Date creationDate;
    private Date lastChangeDate;
}
