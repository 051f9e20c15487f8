/*
 * Brings the local user row in line with a JWT each time createOrUpdate is called, all inside one
 * transaction. The login key is the first non-blank value among the email claim, the user_name
 * claim and the principal name; when none is present, nothing is written. A new user gets a random
 * id, an organization resolved from the token and links for each recognised role. An existing user
 * gets its name refreshed and its role links reconciled against the token, while the super user
 * role is never taken from the token nor removed because of it.
 */
package com.garravan.irt.service.users;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.shared.auth.sso.ExternalUserInfoProcessor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the record of a user signed in with an external (XSUAA/IdP) token: the user is created at
 * the first sign-in and its name and roles follow the token afterwards. Roles come from the token
 * scopes/authorities whose last segment ("app.IRTAdmin" gives "IRTAdmin") names an IRT role. The
 * organization is the one whose id is the token's subaccount (zone) id, or the only active one.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExternalUserInfoProcessorImpl implements ExternalUserInfoProcessor {

    private final UserDao userDao;
    private final OrganizationDao organizationDao;

    @Override
    @Transactional
    public void createOrUpdate(JwtAuthenticationToken jwtAuthenticationToken) {
        Jwt jwt = jwtAuthenticationToken.getToken();
        String email = StringUtils.firstNonBlank(jwt.getClaimAsString("email"), jwt.getClaimAsString("user_name"), jwtAuthenticationToken.getName());
        if (StringUtils.isBlank(email)) {
            log.warn("#createOrUpdate: token without e-mail or user name, user is not recorded");
            return;
        }
        // Both name claims default to empty before joining, and trimToNull turns the result into
        // null when both are missing: a given name of Ann alone joins to "Ann " and ends as "Ann".
        String name = StringUtils.trimToNull(StringUtils.joinWith(" ",
            StringUtils.defaultString(jwt.getClaimAsString("given_name")),
            StringUtils.defaultString(jwt.getClaimAsString("family_name"))));
        List<String> roles = extractRoles(jwtAuthenticationToken);

        User user = userDao.getWithRolesByEmail(email);
        if (user == null) {
            user = new User();
            user.setId(UUID.randomUUID().toString());
            user.setEmail(email);
            // The email is used as the name when the token carries no name claims.
            user.setName(StringUtils.defaultIfBlank(name, email));
            user.setOrganizationId(resolveOrganizationId(jwt));
            user.setActive(true);
            user.setPasswordChangeRequired(false);
            user.serializeAdditionalData();
            userDao.insert(user);
            for (String role : roles) {
                linkRole(user.getId(), role);
            }
            log.info("#createOrUpdate: external user {} created", email);
            return;
        }

        // A missing name claim leaves the stored name unchanged rather than clearing it, and the
        // row is only written when the name actually differs.
        if (name != null && !Objects.equals(name, user.getName())) {
            user.setName(name);
            userDao.update(user);
        }
        // The copy is taken before the loops so that both passes compare against the roles as they
        // were loaded.
        Set<String> oldRoles = new LinkedHashSet<>(user.getUserRoles());
        for (String role : oldRoles) {
            // Roles absent from the token lose their link, except the super user role.
            // extractRoles always filters that role out, so without this exception every sign-in
            // would strip it.
            if (!roles.contains(role) && !UserRole.IRT_SUPER_USER.getName().equals(role)) {
                String userId = user.getId();
                getRoleId(role).ifPresent(roleId -> userDao.deleteLinkToUserRole(userId, roleId));
            }
        }
        // Only roles not already linked are added, so repeated sign-ins with the same token write
        // no role rows.
        for (String role : roles) {
            if (!oldRoles.contains(role)) {
                linkRole(user.getId(), role);
            }
        }
    }

    private void linkRole(String userId, String role) {
        getRoleId(role).ifPresent(roleId -> userDao.addLinkToUserRole(userId, roleId));
    }

    /**
     * The id of a role's user_role row, which is the role's name (one row per UserRole constant);
     * empty for an unknown role.
     */
    private static Optional<String> getRoleId(String role) {
        return UserRole.getRoleFromNameIfPossible(role).map(UserRole::getName);
    }

    private String resolveOrganizationId(Jwt jwt) {
        // The subaccount id from zid, or else zone_uuid, is used only when it names an active
        // organization. Otherwise a single active organization is taken, and with none or several
        // the sign-in fails.
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        String zoneId = StringUtils.firstNonBlank(jwt.getClaimAsString("zid"), jwt.getClaimAsString("zone_uuid"));
        if (zoneId != null && organizationIds.contains(zoneId)) {
            return zoneId;
        }
        if (organizationIds.size() == 1) {
            return organizationIds.getFirst();
        }
        throw new ApplicationException("No organization found for the external user's subaccount " + zoneId);
    }

    private static List<String> extractRoles(JwtAuthenticationToken token) {
        Set<String> roles = new LinkedHashSet<>();
        for (GrantedAuthority authority : token.getAuthorities()) {
            // The SCOPE_ prefix and then the ROLE_ prefix are stripped, and the text after the
            // last dot is kept: SCOPE_a.b.Name gives a.b.Name and then Name. Unknown names are
            // dropped, and the set removes duplicates while keeping the token's order.
            String value = StringUtils.removeStart(StringUtils.removeStart(authority.getAuthority(), "SCOPE_"), "ROLE_");
            String roleName = value.contains(".") ? StringUtils.substringAfterLast(value, ".") : value;
            UserRole.getRoleFromNameIfPossible(roleName)
                .filter(role -> role != UserRole.IRT_SUPER_USER)
                .ifPresent(role -> roles.add(role.getName()));
        }
        return new ArrayList<>(roles);
    }
}
