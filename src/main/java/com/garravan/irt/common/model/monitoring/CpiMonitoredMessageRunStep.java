/*
 * One step of a CPI message processing run, linked to its monitored message by monitoredMessageId,
 * with the step's model id, activity, status, child count kept as text, and start and stop times.
 */
package com.garravan.irt.common.model.monitoring;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One step of a CPI message processing run of a monitored message.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CpiMonitoredMessageRunStep implements Serializable {

    private String id;
    private String monitoredMessageId;
    private String modelStepId;
    private String stepId;
    private String childCount;
    private String activity;
    private String status;
    private Date stepStart;
    private Date stepStop;
}
