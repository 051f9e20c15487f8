/*
 * Writes users and their role links through UserDao, with every change inside a transaction. Roles
 * from requests pass through validateRoles and are then reconciled as a diff of old against new
 * links. Authority checks read the current security context through isAuthorityGranted with a
 * ROLE_ prefix, and the current user's email comes from UserSearchService. Passwords are encoded
 * with the PasswordEncoder and replaced through User.replacePasswordByStub on objects handed back,
 * so a stub value arriving in an update means the password is unchanged.
 */
package com.garravan.irt.service.users;

import com.garravan.irt.common.dto.response.UpdateUserResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.common.model.event.UserDeletedEvent;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.Scope;
import com.garravan.irt.rest.dto.UserPermissions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;

/**
 * Local users of an organization: creation, update (roles, password), deletion and the
 * permissions of the current user per UI scope.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserService {

    private final UserDao userDao;
    private final UserSearchService userSearchService;
    private final PasswordEncoder passwordEncoder;
    private final ApplicationEventPublisher applicationEventPublisher;

    public UserPermissions getCurrentUserPermissions(Scope scope) {
        // Admin widens every scope except the landscape manager flag. RELEASE and TRANSPORT share
        // one permission set whose third flag is always true.
        boolean admin = granted(UserRole.IRT_ADMIN);
        return switch (scope) {
            case TAGGING_RULE -> UserPermissions.initForTaggingRule(
                admin || granted(UserRole.IRT_OPERATOR) || granted(UserRole.IRT_MANAGER),
                admin || granted(UserRole.IRT_MANAGER));
            case PARTNER_DIRECTORY -> UserPermissions.initForPartnerDirectory(
                admin || granted(UserRole.IRT_CONFIGURATOR) || granted(UserRole.IRT_DEV_OPS_CONFIGURATOR));
            case SECURITY_CONTENT_OBJECT -> UserPermissions.initForSecurityContentObject(
                admin || granted(UserRole.IRT_CONFIGURATOR) || granted(UserRole.IRT_DEV_OPS_CONFIGURATOR));
            case COMPOSITE_LANDSCAPE -> UserPermissions.initForCompositeLandscape(
                admin || granted(UserRole.IRT_DEV_OPS_OPERATOR) || granted(UserRole.IRT_DEV_OPS_MANAGER),
                granted(UserRole.IRT_LANDSCAPE_MANAGER));
            case RELEASE, TRANSPORT -> UserPermissions.initForRelease(
                admin || granted(UserRole.IRT_DEV_OPS_OPERATOR) || granted(UserRole.IRT_DEV_OPS_MANAGER),
                admin || granted(UserRole.IRT_DEV_OPS_CONFIGURATOR),
                true);
        };
    }

    @Transactional
    public void save(User user) {
        log.debug("#save: {}", user.getEmail());
        // This check runs before trimming, so an email made only of spaces is rejected here rather
        // than stored empty.
        if (StringUtils.isAnyBlank(user.getEmail(), user.getPassword())) {
            throw new ApplicationException("E-mail and password of the user must not be empty");
        }
        user.setEmail(user.getEmail().trim());
        // The uniqueness check uses the trimmed email; a count above zero means the email is
        // already taken.
        if (userDao.getCountByEmail(user.getEmail()) > 0) {
            throw new ApplicationException(String.format("User %s already exists", user.getEmail()));
        }
        // Roles are validated before any write, so an invalid role stops the call before a user
        // row is inserted.
        List<String> roles = validateRoles(user.getUserRoles());
        user.setId(UUID.randomUUID().toString());
        user.setPassword(passwordEncoder.encode(user.getPassword()));
        user.setActive(true);
        // New local users created here are always flagged to change their initial password.
        user.setPasswordChangeRequired(true);
        user.serializeAdditionalData();
        userDao.insert(user);
        for (String role : roles) {
            userDao.addLinkToUserRole(user.getId(), getRoleId(role));
        }
        User.replacePasswordByStub(user);
    }

    /**
     * Name, state, notification e-mail, roles and (when not the stub) the password can change; the
     * login e-mail cannot. The super user's roles cannot be changed.
     */
    @Transactional
    public UpdateUserResponse update(User user, User existedUser) {
        log.debug("#update: {}", existedUser.getEmail());
        String superUserRole = UserRole.IRT_SUPER_USER.getName();
        // Super user status is taken from the stored roles, not from the request, so a request
        // cannot remove it.
        boolean isSuperUser = existedUser.getUserRoles().contains(superUserRole);
        boolean userManager = granted(UserRole.IRT_ADMIN) || granted(UserRole.IRT_SUPER_USER) || granted(UserRole.IRT_USER_MANAGER);
        String currentUserEmail = userSearchService.retrieveCurrentUserEmail(true);
        boolean ownUser = StringUtils.equalsIgnoreCase(currentUserEmail, existedUser.getEmail());
        // Managers may update anyone; other users may update only themselves, compared by email
        // ignoring case.
        if (!userManager && !ownUser) {
            throw new ApplicationException("Only user managers can update other users");
        }

        existedUser.setName(user.getName());
        existedUser.setAdditionalData(user.getAdditionalData());
        // Nobody can change their own active state, not even a manager.
        if (userManager && !ownUser) {
            existedUser.setActive(user.isActive());
        }
        // A blank or stub password means unchanged. A password set by a manager for someone else
        // requires a change afterwards, while one users set for themselves does not.
        if (StringUtils.isNotBlank(user.getPassword()) && !User.PASSWORD_STUB.equals(user.getPassword())) {
            existedUser.setPassword(passwordEncoder.encode(user.getPassword()));
            existedUser.setPasswordChangeRequired(!ownUser);
        }
        userDao.update(existedUser);

        String warningMessage = null;
        // Role changes need a manager and a target that is not the super user. Null roles in the
        // request leave the roles untouched, while an empty list removes them all.
        if (userManager && !isSuperUser && user.getUserRoles() != null) {
            List<String> newRoles = validateRoles(user.getUserRoles());
            Set<String> oldRoles = new LinkedHashSet<>(existedUser.getUserRoles());
            for (String role : oldRoles) {
                if (!newRoles.contains(role)) {
                    userDao.deleteLinkToUserRole(existedUser.getId(), getRoleId(role));
                }
            }
            for (String role : newRoles) {
                if (!oldRoles.contains(role)) {
                    userDao.addLinkToUserRole(existedUser.getId(), getRoleId(role));
                }
            }
            existedUser.setUserRoles(new ArrayList<>(newRoles));
            // This comparison depends on order: old roles keep their stored order and new ones
            // keep the request order, so the same roles listed differently also produce the
            // warning.
            if (ownUser && !newRoles.equals(new ArrayList<>(oldRoles))) {
                warningMessage = "Your roles were changed. Log in again to apply them.";
            }
        } else if (isSuperUser && user.getUserRoles() != null && !user.getUserRoles().containsAll(existedUser.getUserRoles())) {
            warningMessage = String.format("Roles of %s cannot be changed", superUserRole);
        }
        User.replacePasswordByStub(existedUser);
        return new UpdateUserResponse(existedUser, warningMessage);
    }

    @Transactional
    public void deleteUser(User user) {
        log.debug("#deleteUser: {}", user.getEmail());
        // Role links are removed before the user row, and then an event carries the deleted user's
        // organization id and technical id to listeners.
        for (String role : user.getUserRoles()) {
            userDao.deleteLinkToUserRole(user.getId(), getRoleId(role));
        }
        userDao.deleteUserById(user.getId());
        applicationEventPublisher.publishEvent(new UserDeletedEvent(user.getOrganizationId(), user.getTechnicalId()));
    }

    /**
     * Sets a new password of the current user.
     */
    @Transactional
    public void updateCredentials(User user) {
        String currentUserEmail = userSearchService.retrieveCurrentUserEmail(true);
        // Only the signed-in user's own password can be changed.
        if (!StringUtils.equalsIgnoreCase(currentUserEmail, user.getEmail())) {
            throw new ApplicationException("Users can change only their own credentials");
        }
        // The stub is refused because it would stand for no change.
        if (StringUtils.isBlank(user.getPassword()) || User.PASSWORD_STUB.equals(user.getPassword())) {
            throw new ApplicationException("New password must not be empty");
        }
        // The update is keyed by the signed-in email rather than the request's, although the two
        // match ignoring case.
        userDao.updateCredentials(currentUserEmail, passwordEncoder.encode(user.getPassword()));
    }

    private List<String> validateRoles(List<String> roles) {
        List<String> validRoles = new ArrayList<>();
        if (roles == null) {
            return validRoles;
        }
        // The LinkedHashSet drops repeated names while keeping the order of first appearance, so
        // A, B, A yields A, B. Unknown names and the super user role are rejected.
        for (String role : new LinkedHashSet<>(roles)) {
            UserRole userRole = UserRole.getRoleFromNameIfPossible(role)
                .orElseThrow(() -> new ApplicationException("Unknown user role: " + role));
            if (userRole == UserRole.IRT_SUPER_USER) {
                throw new ApplicationException(String.format("%s role cannot be assigned", role));
            }
            validRoles.add(userRole.getName());
        }
        return validRoles;
    }

    /**
     * The id of a role's user_role row, which is the role's name (one row per UserRole constant).
     */
    private static String getRoleId(String roleName) {
        // Unlike the lookup in ExternalUserInfoProcessorImpl, a name that maps to no UserRole
        // throws here instead of being skipped.
        return UserRole.getRoleFromNameIfPossible(roleName)
            .map(UserRole::getName)
            .orElseThrow(() -> new ApplicationException("User role %s is not defined".formatted(roleName)));
    }

    private static boolean granted(UserRole role) {
        return isAuthorityGranted("ROLE_" + role.getName());
    }
}
