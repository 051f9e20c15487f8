/*
 * Token payload whose organization and object id are fixed at construction; the base class records
 * when it was created.
 */
package com.garravan.irt.rest.token;

import lombok.Getter;
import lombok.ToString;

/**
 * Token carrying an object id and the organization it belongs to.
 */
@Getter
@ToString(callSuper = true)
public class OrganizationIdAndObjectIdTemporaryToken extends TemporaryToken {

    private final String organizationId;
    private final String objectId;

    public OrganizationIdAndObjectIdTemporaryToken(String organizationId, String objectId) {
        this.organizationId = organizationId;
        this.objectId = objectId;
    }

}
