/*
 * Answers authorization questions about the current caller by scanning the authorities of the
 * Authentication held in Spring Security's SecurityContextHolder, and derives a short principal
 * name. Role and scope checks build prefixed authority strings and compare them exactly. The
 * principal-name overloads all funnel into the String version. Every method expects an
 * authentication to be present in the context.
 */
package com.garravan.irt.framework.util;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuthorizationUtils {

    public static boolean isAdmin() {
        return isAuthorityGranted("ROLE_IRTAdmin");
    }

    /**
     * Matching is exact and case-sensitive against each granted authority string, and the result
     * is false when there are no authorities.
     */
    public static boolean isAuthorityGranted(String authority) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        for (GrantedAuthority grantedAuthority : authentication.getAuthorities()) {
            if (grantedAuthority.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasRole(String roleName) {
        return isAuthorityGranted("ROLE_" + roleName);
    }

    /**
     * Accepts either the bare scope or its "SCOPE_" form, so "read" matches an authority of "read"
     * or "SCOPE_read".
     */
    public static boolean hasScope(String scopeName) {
        String scopeAuthoritySpring = "SCOPE_" + scopeName;
        for (GrantedAuthority grantedAuthority : SecurityContextHolder.getContext().getAuthentication().getAuthorities()) {
            String authority = grantedAuthority.getAuthority();
            if (scopeName.equals(authority) || scopeAuthoritySpring.equals(authority)) {
                return true;
            }
        }
        return false;
    }

    public static String getPrincipalName() {
        String principalName = SecurityContextHolder.getContext().getAuthentication().getName();
        return getPrincipalName(principalName);
    }

    public static String getPrincipalName(Authentication authentication) {
        String principalName = authentication.getName();
        return getPrincipalName(principalName);
    }

    public static String getPrincipalName(String principalName) {
        // When there is no slash, lastIndexOf gives -1 and the whole name is returned, so
        // "realm/alice" gives "alice" and "alice" stays "alice".
        return principalName.substring(principalName.lastIndexOf("/") + 1);
    }
}
