/*
 * Carries the id of the one transport process that was registered when a single process was
 * started.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class StartSingleTransportProcessResult implements Serializable {

    private String registeredTransportProcessId;
}
