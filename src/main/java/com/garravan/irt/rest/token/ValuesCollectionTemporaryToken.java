/*
 * Token payload holding several values plus their organization, both fixed at construction.
 */
package com.garravan.irt.rest.token;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Token carrying a list of values (e.g. object ids) and their organization.
 */
@Getter
@ToString(callSuper = true)
public class ValuesCollectionTemporaryToken extends TemporaryToken {

    private final String organizationId;
    private final List<String> values;

    public ValuesCollectionTemporaryToken(String organizationId, List<String> values) {
        this.organizationId = organizationId;
        // Copies the given list, so later changes by the caller do not reach the token, and null
        // becomes an empty list.
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

}
