/*
 * Pairs a list of transports with a separate integer total, both exposed through Lombok getters
 * and setters.
 */
package com.garravan.irt.rest.response;

import com.garravan.irt.common.model.transport.Transport;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GetTransportsByFilterResponse {

    private int totalCountOfTransports;
    private List<Transport> transports;
}
