/*
 * Read-only holder, filled through its all-args constructor in field order, of a partner profile's
 * systems, identifiers and a map from system id to that system's channels.
 */
package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PartnerProfileData {

    private List<com.garravan.integration.tpm.entity.trading.System> systems;
    private List<Identifier> identifiers;
    private Map<String, List<Channel>> systemIdToChannelsMap;

}
