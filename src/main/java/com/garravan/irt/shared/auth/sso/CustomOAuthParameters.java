/*
 * Plain settings bean; a null or blank usernameClaim makes AuthenticationTokenExtractor return no
 * user name.
 */
package com.garravan.irt.shared.auth.sso;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Configurable OAuth settings of a single sign-on identity provider: the token claim that holds
 * the user name when it is not the principal name or the email.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CustomOAuthParameters {

    private String usernameClaim;

}
