/*
 * Holds an OAuth client registered for an organization and turns it into an AuthorizedUser, so a
 * caller that looks up a client by id can treat it like any other authenticated principal.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class IrtOauthClient extends AbstractEntity {
    private String organizationId;
    private String clientName;

    /**
     * @return null for a null client (no client with the looked-up id)
     */
    public static AuthorizedUser toAuthorizedUser(IrtOauthClient client) {
        if (client == null) {
            return null;
        }
        AuthorizedUser authorizedUser = new AuthorizedUser();
        // The client's entity id becomes the technical id, and the name and organization are
        // copied one to one.
        authorizedUser.setTechnicalId(client.getId());
        authorizedUser.setName(client.getClientName());
        authorizedUser.setOrganizationId(client.getOrganizationId());
        return authorizedUser;
    }
}
