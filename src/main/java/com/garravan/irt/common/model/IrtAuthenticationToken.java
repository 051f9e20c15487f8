/*
 * Spring Security token whose principal is a plain string fixed at construction; organization and
 * account type are set afterwards. It keeps no credentials, since getCredentials always returns
 * null. The constructor does not mark the token authenticated, so it stays unauthenticated until
 * setAuthenticated(true) is called.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.AccountType;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication of a caller that is not a local user, e.g. an OAuth client with an API key; the
 * principal is the client id.
 */
@Getter
@Setter
public class IrtAuthenticationToken extends AbstractAuthenticationToken {

    private final String principal;
    private String organizationId;
    private AccountType accountType;

    public IrtAuthenticationToken(String principal, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
    }

    @Override
    public Object getCredentials() {
        return null;
    }
}
