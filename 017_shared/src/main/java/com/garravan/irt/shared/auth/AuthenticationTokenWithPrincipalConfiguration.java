/*
 * Wraps a validated JWT as an authentication whose principal is a library Token parsed from the
 * same raw token value. The principal name is chosen by priority: first a username found by
 * AuthenticationTokenExtractor using the configured CustomOAuthParameters, then the token
 * principal's name if it is a valid email address, then the "email" claim. If none of these
 * qualifies, the principal's name is used as is.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.shared.auth.sso.AuthenticationTokenExtractor;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;
import com.sap.cloud.security.spring.token.authentication.AuthenticationToken;
import com.sap.cloud.security.token.Token;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.util.Assert;

@Slf4j
public class AuthenticationTokenWithPrincipalConfiguration extends AuthenticationToken {

    private final Token token;
    private final CustomOAuthParameters oAuthParams;

    public AuthenticationTokenWithPrincipalConfiguration(Jwt xsuaaJwt, Collection<GrantedAuthority> authorities,
                                                         CustomOAuthParameters oAuthParams) {
        super(xsuaaJwt, authorities);
        this.oAuthParams = oAuthParams;
        log.debug("oAuthParams={}", this.oAuthParams);
        // A JWT without a raw value cannot be re-parsed into a Token, so construction fails
        // immediately instead of leaving a null principal.
        Assert.notNull(getToken().getTokenValue(), "Jwt needs to provide a token value.");
        this.token = Token.create(getToken().getTokenValue());
    }

    @Override
    public Object getPrincipal() {
        return token;
    }

    @Override
    public String getName() {
        return getPrincipalNameWithPriorities(token.getClaims());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Only objects of exactly this class can be equal; a subclass or plain AuthenticationToken
        // returns false here.
        if (obj != null && getClass() != obj.getClass())
            return false;
        if (obj == null)
            return false;
        AuthenticationToken that = (AuthenticationToken) obj;
        return this.token.equals(that.getToken()) && this.getAuthorities().equals(that.getAuthorities());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getToken());
    }

    private String getPrincipalNameWithPriorities(Map<String, Object> claims) {
        String configuredUsername = new AuthenticationTokenExtractor(oAuthParams).determineUsernameIfPresent(claims);
        if (StringUtils.isNotBlank(configuredUsername)) {
            log.debug("proceed to set principal from configuration={}", configuredUsername);
            return configuredUsername;
        }
        String principalName = token.getPrincipal().getName();
        if (StringUtils.isNotBlank(principalName) && EmailValidator.getInstance().isValid(principalName)) {
            log.debug("proceed to set principal from name={}", principalName);
            return principalName;
        }
        String claimsEmail = (String) claims.get("email");
        if (StringUtils.isNotBlank(claimsEmail)) {
            log.debug("proceed to set principal from email-claims={}", claimsEmail);
            return claimsEmail;
        }
        return principalName;
    }
}
