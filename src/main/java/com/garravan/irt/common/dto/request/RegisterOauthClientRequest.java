/*
 * Request to register an OAuth client under a name with the listed roles.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RegisterOauthClientRequest {

    private String clientName;
    private List<String> roles;
}
