/*
 * Request for user credentials with a kind, user, password and company id; toString hides the
 * password and, because callSuper is not set, the inherited name and description too.
 */
package com.garravan.integration.cpi.entity.security.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class UserCredentialsRequest extends SecurityContentRequest {

    /**
     * e.g. "default", "successfactors", "openconnectors".
     */
    private String kind;
    private String user;
    @ToString.Exclude
    private String password;
    private String companyId;
}
