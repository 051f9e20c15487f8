/*
 * Token payload holding one string, fixed at construction; its creation time comes from the base
 * class.
 */
package com.garravan.irt.rest.token;

import lombok.Getter;
import lombok.ToString;

/**
 * Token carrying one value, e.g. an organization id or an object id.
 */
@Getter
@ToString(callSuper = true)
public class SingleValueTemporaryToken extends TemporaryToken {

    private final String value;

    public SingleValueTemporaryToken(String value) {
        this.value = value;
    }

}
