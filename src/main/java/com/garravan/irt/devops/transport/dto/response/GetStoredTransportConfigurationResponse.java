/*
 * Response that bundles the landscape, tracked object and transport configuration of one transport
 * item. It can be built empty and filled through setters, or created at once with all three values
 * in declaration order.
 */
package com.garravan.irt.devops.transport.dto.response;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.TransportConfiguration;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The transport configuration that was in force for a transport item.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetStoredTransportConfigurationResponse {

    private Landscape landscape;

    private TrackedObject trackedObject;

    private TransportConfiguration transportConfiguration;
}
