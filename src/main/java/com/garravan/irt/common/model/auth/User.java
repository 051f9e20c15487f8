/*
 * Adapts a stored local user to Spring Security's UserDetails. Lombok getters supply the user name
 * and password. getAuthorities exposes the role set, and isEnabled is driven by the active flag,
 * so an inactive user is refused at sign-in.
 */
package com.garravan.irt.common.model.auth;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * The Spring Security view of a local user, built at sign-in from the stored user.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "password")
public class User implements UserDetails {

    private String username;
    private String password;
    private String organizationId;
    private boolean active;

    /**
     * The user must change the password before working on.
     */
    private boolean credentialsChangeRequired;

    /**
     * A set, and UserAuthority compares by its text, so adding the same role twice keeps one
     * entry.
     */
    private Set<UserAuthority> authorities = new HashSet<>();

    /**
     * Narrows the return type to UserAuthority and hands back the field itself, so a caller
     * changing the result changes this user's roles.
     */
    @Override
    public Collection<UserAuthority> getAuthorities() {
        return authorities;
    }

    /**
     * Reads only active; credentialsChangeRequired plays no part here.
     */
    @Override
    public boolean isEnabled() {
        return active;
    }
}
