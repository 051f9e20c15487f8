/*
 * Mutable data holder that pairs a system's id, name and purpose with its channels; the all-fields
 * constructor takes systemId, systemName, purpose and communications in that order.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.integration.tpm.entity.trading.Channel;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A system of a business entity with its communication channels.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class BusinessEntitySystemWithCommunications {
    private String systemId;
    private String systemName;
    private String purpose;
    private List<Channel> communications;
}
