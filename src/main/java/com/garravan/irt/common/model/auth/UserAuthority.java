/*
 * Wraps a role name as a Spring Security granted authority, compared by its text so it works as a
 * set element.
 */
package com.garravan.irt.common.model.auth;

import com.garravan.irt.common.model.enumeration.UserRole;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.security.core.GrantedAuthority;

/**
 * A granted authority named after a user role.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class UserAuthority implements GrantedAuthority {

    private String authority;

    /**
     * The "ROLE_" prefix follows Spring Security's role convention, which lets role checks find
     * it; a role named ADMIN becomes "ROLE_ADMIN".
     */
    public static UserAuthority userRoleAsAuthority(UserRole userRole) {
        return new UserAuthority("ROLE_" + userRole.getName());
    }
}
