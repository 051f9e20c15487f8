/*
 * Carries the agent, tracked object type, business entity ID and parent company ID used when
 * requesting business entity communication settings.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetBusinessEntitiesCommunicationsRequest {

    private String agentId;
    private TrackedObjectType trackedObjectType;
    private String businessEntityId;
    private String parentCompanyId;

}
