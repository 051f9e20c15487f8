package com.garravan.irt.rest;

import com.garravan.irt.common.dto.response.GetUsersResponse;
import com.garravan.irt.common.dto.response.UpdateUserResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.Scope;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.service.users.UserService;

import java.util.List;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for handling operations with users. Methods in this controller are used for
 * creating/reading/updating/deleting users of application.
 */
@Slf4j
@RestController
@RequestMapping("/api")
public class UserController {

    private final UserService userService;
    private final UserSearchService userSearchService;
    private final AppConfigService appConfigService;

    /**
     * Get all users of the current user's organization
     *
     * @return list of {@link User}s
     */
    @GetMapping(value = "/users", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getUsers() {
        log.debug("GET /api/users");

        User currentUser = (User) userSearchService.retrieveCurrentUser();
        User.replacePasswordByStub(currentUser);

        List<User> users = userSearchService.getAllWithStubbedPasswordAndRoles(currentUser.getOrganizationId());
        GetUsersResponse getUsersResponse = new GetUsersResponse(users, currentUser, null);
        return ResponseDto.create().data(getUsersResponse).editable(isUserEditingEnabled());
    }

    private boolean isUserEditingEnabled() {
        AppConfigDto featuresState = appConfigService.getFeaturesState();
        if (featuresState.getLogonMode().equals(LogonMode.LOCAL_USERS)) {
            return AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTSuperUser") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTUserManager");
        }
        return false;
    }

    /**
     * Get the user who initiated the request.
     *
     * @return {@link User}
     */
    @GetMapping(value = "/user/current", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCurrentUser() {
        log.debug("GET /api/user/current");

        User currentUser = (User) userSearchService.retrieveCurrentUser();
        currentUser.setPassword("SECURED");
        return ResponseDto.create().data(currentUser);
    }

    /**
     * Get user permissions
     *
     * @param scope that signifies for which object type current user permissions should be returned
     * @return {@link UserPermissions}
     */
    @GetMapping(value = "/user/current-user-permissions", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCurrentUserPermissions(@RequestParam Scope scope) {
        log.debug("GET /api/user/current-user-permissions?scope={}", scope);

        UserPermissions userPermissions = userService.getCurrentUserPermissions(scope);
        return ResponseDto.create().data(userPermissions);

    }

    /**
     * Handles request for creating a {@link User}
     * This is supported by Super_User, Admin and User_Manager
     *
     * @param user the user to be created
     * @return ResponseDto
     */
    @PostMapping(value = "/user", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSuperUser", "ROLE_IRTUserManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto saveUser(@RequestBody User user) {
        log.debug("POST /api/user Request body: {}", user);

        user.setOrganizationId(userSearchService.retrieveOrganizationId());
        userService.save(user);
        return ResponseDto.create().message(String.format("User %s was successfully created.", user.getEmail()));
    }

    /**
     * Handles request for updating a {@link User}.
     *
     * @param user the user to be updated
     * @return UpdateUserResponse
     */
    @PutMapping(value = "/user", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateUser(@RequestBody User user) {
        log.debug("PUT /api/user Request body: {}", user);

        User existedUser = userSearchService.getWithRolesById(user.getId(), userSearchService.retrieveOrganizationId());
        if (existedUser == null) {
            log.error("User {} not found.", user.getEmail());
            throw new ObjectNotFoundException(String.format("User %s not found.", user.getEmail()));
        }
        user.setOrganizationId(existedUser.getOrganizationId());
        UpdateUserResponse updateUserResponse = userService.update(user, existedUser);
        return ResponseDto.create().data(updateUserResponse).message(String.format("User %s was successfully updated.", user.getEmail()));
    }

    /**
     * Handles request for deleting a {@link User}
     *
     * @param id {@link User} - user id
     * @return ResponseDto
     */
    @DeleteMapping(path = "/user/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSuperUser", "ROLE_IRTUserManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteUser(@PathVariable("id") String id) {
        log.debug("DELETE /api/user/{}", id);

        User user = userSearchService.getWithRolesById(id, userSearchService.retrieveOrganizationId());
        if (user == null) {
            throw new ApplicationException(String.format("Cannot find a user with id %s", id));
        }

        String irtSuperUserName = UserRole.IRT_SUPER_USER.getName();
        String irtAdminName = UserRole.IRT_ADMIN.getName();
        String irtUserManagerName = UserRole.IRT_USER_MANAGER.getName();

        if (user.getUserRoles().contains(irtSuperUserName)) {
            throw new ApplicationException(String.format("%s cannot be deleted", irtSuperUserName));
        }
        User currentUser = (User) userSearchService.retrieveCurrentUser();
        User currentUserWithRoles = userSearchService.getWithRolesById(currentUser.getId(), userSearchService.retrieveOrganizationId());
        if (!currentUserWithRoles.getId().equals(user.getId()) && (currentUserWithRoles.getUserRoles().contains(irtSuperUserName) || currentUserWithRoles.getUserRoles().contains(irtAdminName) || currentUserWithRoles.getUserRoles().contains(irtUserManagerName))) {
            userService.deleteUser(user);
            return ResponseDto.create().message("User was successfully deleted");
        } else {
            throw new ApplicationException(String.format("A user can be deleted only by %s, %s, %s, but the user who performs this operation cannot delete himself", irtSuperUserName, irtAdminName, irtUserManagerName));
        }
    }

    /**
     * Handles request for updating the credentials of a {@link User}.
     *
     * @param user the user to be updated
     * @return the result of the operation
     */
    @PutMapping(value = "/user/update-credentials", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateUserCredentials(@RequestBody User user) {
        log.debug("PUT /api/user/update-credentials Request body: {}", user);

        userService.updateCredentials(user);
        return ResponseDto.create().message(String.format("User %s was successfully updated.", user.getEmail()));
    }

    /**
     * Constructs new {@link UserController}
     */
    @Generated
    public UserController(UserService userService, UserSearchService userSearchService, AppConfigService appConfigService) {
        this.userService = userService;
        this.userSearchService = userSearchService;
        this.appConfigService = appConfigService;
    }
}
