/*
 * Holds an OAuth client's id, secret and roles; toString omits clientSecret, so printing the
 * object does not reveal it.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(exclude = "clientSecret")
@NoArgsConstructor
public class OauthClientDetails implements Serializable {
    private String clientId;
    private String clientSecret;
    /**
     * Granted roles, comma separated.
     */
    private String authorities;
}
