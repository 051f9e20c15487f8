/*
 * Base of all temporary token payloads; each subclass adds its own final fields.
 */
package com.garravan.irt.rest.token;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.ToString;

/**
 * Data bound to a short-lived token used in links (downloads, reports) that are opened without
 * the session. The creation date lets the token service expire it.
 */
@Getter
@ToString
public abstract class TemporaryToken implements Serializable {

    /**
     * Set once when the token object is built, so its age is measured from construction.
     */
    private final Date creationDate = new Date();

}
