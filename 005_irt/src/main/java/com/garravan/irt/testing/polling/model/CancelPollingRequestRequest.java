/*
 * Mutable carrier that names a polling request to cancel, together with its entity id and
 * EntityType. Every field starts null.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.enumeration.EntityType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CancelPollingRequestRequest {

    private String pollingRequestId;
    private String entityId;
    private EntityType entityType;
}
