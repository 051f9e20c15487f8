/*
 * Entity holding the identity and organization of the caller a request runs for; it adds no logic
 * beyond Lombok accessors.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The user (or technical user / OAuth client) on whose behalf a request runs.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class AuthorizedUser extends AbstractEntity {
    /**
     * Login id: the e-mail of a user, the id of a technical user or OAuth client.
     */
    private String technicalId;
    private String name;
    /**
     * Organization the user belongs to.
     */
    private String organizationId;
}
