/*
 * Adapts the application's user lookup to Spring Security's UserDetailsService. The username is
 * treated as an email address and resolved through UserSearchService. The result is copied into
 * the auth-model User, with each stored role name converted to a UserAuthority. An unknown email
 * raises UsernameNotFoundException.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.auth.UserAuthority;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

@Slf4j
public class GarravanUserDetailsService implements UserDetailsService {

    private final UserSearchService userSearchService;

    public GarravanUserDetailsService(UserSearchService userSearchService) {
        this.userSearchService = userSearchService;
    }

    @Override
    public User loadUserByUsername(String username) throws UsernameNotFoundException {
        // Two different User types are involved: this fully qualified one comes from the search
        // service, and the unqualified one is what gets returned.
        com.garravan.irt.common.model.User user = this.userSearchService.getUserWithRolesByEmail(username);
        if (user == null) {
            log.error("User with name {} wasn't found", username);
            throw new UsernameNotFoundException(String.format("User with name %s wasn't found", username));
        }

        User userDetails = new User();
        userDetails.setUsername(user.getEmail());
        userDetails.setPassword(user.getPassword());
        userDetails.setOrganizationId(user.getOrganizationId());
        userDetails.setActive(user.isActive());
        userDetails.setCredentialsChangeRequired(user.isPasswordChangeRequired());

        // A HashSet collapses duplicate role names into one authority. A name that
        // UserRole.valueOfName cannot map determines the outcome for that entry.
        Set<UserAuthority> roles = new HashSet<>();
        user.getUserRoles().forEach(userRole -> {
            roles.add(UserAuthority.userRoleAsAuthority(UserRole.valueOfName(userRole)));
        });
        userDetails.setAuthorities(roles);

        return userDetails;
    }
}
