/*
 * Token payload for a comparison link. All three values are fixed in the constructor and exposed
 * only through getters; the creation date comes from the base class.
 */
package com.garravan.irt.rest.token;

import lombok.Getter;
import lombok.ToString;

/**
 * Token carrying the two objects to compare and their organization.
 */
@Getter
@ToString(callSuper = true)
public class ObjectsComparisonTemporaryToken extends TemporaryToken {

    private final String organizationId;
    private final String firstObjectId;
    private final String secondObjectId;

    public ObjectsComparisonTemporaryToken(String organizationId, String firstObjectId, String secondObjectId) {
        this.organizationId = organizationId;
        this.firstObjectId = firstObjectId;
        this.secondObjectId = secondObjectId;
    }

}
