/*
 * Mutable request body that pairs the configuration data to save with a set of landscape item ids.
 * The set starts empty rather than null, and being a Set it holds each id at most once.
 */
package com.garravan.irt.devops.transport.dto.request;

import com.garravan.irt.common.model.transport.TransportConfigurationData;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class SaveTransportConfigurationRequest {

    private TransportConfigurationData transportConfigurationData;

    /**
     * Landscape items whose values are copied from the saved configuration to the related
     * configurations; empty means none.
     */
    private Set<String> landscapeItemIdsToUpdate = new HashSet<>();
}
