/*
 * Plain holder with no behavior of its own; it can be built empty and filled through setters, or
 * built in one constructor call.
 */
package com.garravan.irt.common.dto.adaptermessagemonitor;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One audit log entry of a message in the PI adapter engine.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MessageMonitoringLog {

    private Date time;
    private String status;
    private String text;
}
