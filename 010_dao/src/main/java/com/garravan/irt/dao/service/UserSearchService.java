/*
 * Works out who is calling from the Spring Security context and looks up users and OAuth clients
 * for an organization. Most current-user methods go through retrieveCurrentUser. That method turns
 * an API-key token into a TechnicalUser built from the matching OAuth client, and otherwise loads
 * the user whose email equals the principal name. Other methods read or merge user and client
 * lists through UserDao and IrtOauthClientDao, replacing passwords with a stub before users are
 * returned in lists. Spring rejects a call to a method marked Propagation.NEVER if a transaction
 * is already active.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.TechnicalUser;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;
import com.garravan.irt.dao.daowrapper.UserDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.framework.util.AuthorizationUtils.getPrincipalName;

@Service
@Slf4j
public class UserSearchService {

    /**
     * These are the default DAOs used by the convenience methods; the public retrieveCurrentUser
     * overload with DAO parameters uses the ones passed to it instead of these.
     */
    private final UserDao userDao;
    private final IrtOauthClientDao irtOauthClientDao;

    public UserSearchService(UserDao userDao,
                             IrtOauthClientDao irtOauthClientDao) {
        this.userDao = userDao;
        this.irtOauthClientDao = irtOauthClientDao;
    }

    /**
     * Returns only the principal name, without any database lookup, or null when no authentication
     * is set.
     */
    @Transactional(propagation = Propagation.NEVER)
    public String retrieveCurrentUserNameFromAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            return getPrincipalName(authentication);
        } else {
            return null;
        }
    }

    @Transactional(propagation = Propagation.NEVER)
    public String retrieveCurrentUserName() {
        AuthorizedUser user = retrieveCurrentUser();
        return user != null ? user.getName() : null;
    }

    public String retrieveCurrentUserName(boolean batchMode) {
        AuthorizedUser user = retrieveCurrentUser();
        return user != null ? user.getName() : null;
    }

    @Transactional(propagation = Propagation.NEVER)
    public String retrieveCurrentUserEmail() {
        return retrieveCurrentUserEmail(false);
    }

    @Transactional(propagation = Propagation.NEVER)
    public String retrieveCurrentUserTechnicalId() {
        return retrieveCurrentUserTechnicalId(false);
    }

    /**
     * Only a User has an email, so a TechnicalUser from an API-key login, or no login at all,
     * gives null.
     */
    public String retrieveCurrentUserEmail(boolean batchMode) {
        AuthorizedUser user = retrieveCurrentUser();
        if (user instanceof User) {
            return ((User) user).getEmail();
        } else {
            return null;
        }
    }

    public String retrieveCurrentUserTechnicalId(boolean batchMode) {
        AuthorizedUser user = retrieveCurrentUser();
        if (user != null) {
            return user.getTechnicalId();
        }
        return null;
    }

    public AuthorizedUser retrieveCurrentUser() {
        return retrieveCurrentUser(userDao, irtOauthClientDao, false);
    }

    public UserShortInfo retrieveCurrentUserShortInfo() {
        return UserShortInfo.create(retrieveCurrentUser());
    }

    @Transactional(propagation = Propagation.NEVER)
    public AuthorizedUser retrieveCurrentUserWithRoles() {
        return retrieveCurrentUser(userDao, irtOauthClientDao, true);
    }

    /**
     * Unlike the name and id getters, this throws IllegalArgumentException instead of returning
     * null when there is no current user.
     */
    @Transactional(propagation = Propagation.NEVER)
    public String retrieveOrganizationId() {
        AuthorizedUser user = retrieveCurrentUser();
        if (user == null) {
            throw new IllegalArgumentException("Current active user not found!");
        } else {
            return user.getOrganizationId();
        }
    }

    public String retrieveOrganizationId(boolean batchMode) {
        AuthorizedUser user = retrieveCurrentUser();
        if (user == null) {
            throw new IllegalArgumentException("Current active user not found!");
        } else {
            return user.getOrganizationId();
        }
    }

    public User getUserWithRolesByEmail(String userEmail) {
        return userDao.getWithRolesByEmail(userEmail);
    }

    public User getWithRolesById(String id, String organizationId) {
        return userDao.getWithRolesByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Returns users with their roles and with passwords replaced via User.replacePasswordByStub; a
     * null or empty result becomes a new empty list.
     */
    public List<User> getAllWithStubbedPasswordAndRoles(String organizationId) {
        List<User> users = userDao.getWithRolesByOrganizationId(organizationId);
        if (CollectionUtils.isEmpty(users)) {
            return new ArrayList<>();
        }
        User.replacePasswordByStub(users);
        return users;
    }

    /**
     * Batch mode comes from userDao.isBatchContext(), and the same flag is used for the client
     * search.
     */
    public List<AuthorizedUser> getUsersAndClients(String organizationId) {
        return getUsersAndClients(organizationId, userDao.isBatchContext());
    }

    /**
     * Merges the organization's users, with passwords stubbed, and its OAuth clients, converted by
     * IrtOauthClient.toAuthorizedUser, into one list with the users first. For example, 2 users
     * and 1 client give 3 entries in that order. If there are no users and no clients, the method
     * returns a new empty list.
     */
    public List<AuthorizedUser> getUsersAndClients(String organizationId, boolean batchMode) {
        List<User> users = userDao.getByOrganizationId(organizationId, batchMode);
        IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
        List<IrtOauthClient> irtOauthClients = irtOauthClientDao.searchByCriteria(irtOauthClientSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(users) && CollectionUtils.isEmpty(irtOauthClients)) {
            return new ArrayList<>();
        }
        User.replacePasswordByStub(users);
        List<AuthorizedUser> authorizedUsers = new ArrayList<>(users);
        for (IrtOauthClient irtOauthClient : irtOauthClients) {
            authorizedUsers.add(IrtOauthClient.toAuthorizedUser(irtOauthClient));
        }
        return authorizedUsers;
    }

    /**
     * First tries the technical id as a user email, loading roles, and only when no user matches
     * looks it up as an OAuth clientId. Whatever toAuthorizedUser returns is wrapped with
     * ofNullable, so a null result gives an empty Optional.
     */
    public Optional<AuthorizedUser> getUserOrClientByTechnicalId(String technicalId, boolean batchMode) {
        AuthorizedUser authorizedUser = getUserWithRolesByEmail(technicalId);
        if (authorizedUser == null) {
            IrtOauthClient irtOauthClient = irtOauthClientDao.selectByClientId(technicalId, batchMode);
            authorizedUser = IrtOauthClient.toAuthorizedUser(irtOauthClient);
        }
        return Optional.ofNullable(authorizedUser);
    }

    /**
     * @return this method can return the {@code null} value
     */
    @Transactional(propagation = Propagation.NEVER)
    public String getIrtUserNameBySapUserName(String sapUserName, String organizationId) {
        log.debug("#getIrtUserNameBySapUserName(String sapUserName, String organizationId): {}, {}", sapUserName, organizationId);
        List<User> users = userDao.getByOrganizationId(organizationId);
        String mappedUserName = null;
        for (User user : users) {
            if (user.getDeserializedAdditionalData().getMappedSapUserNames().contains(sapUserName)) {
                mappedUserName = user.getName();
                break;
            }
        }
        return mappedUserName;
    }

    /**
     * With no authentication, returns null. An IrtAuthenticationToken whose account type is
     * API_KEY is resolved against OAuth clients by principal name and must match one, or the
     * method throws IllegalArgumentException. Any other authentication is handled as a regular
     * user. The method uses the DAOs passed in, not the fields.
     */
    public AuthorizedUser retrieveCurrentUser(
        UserDao userDao,
        IrtOauthClientDao irtOauthClientDao,
        boolean withRoles
    ) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (null == authentication) {
            return null;
        }
        if (authentication instanceof IrtAuthenticationToken) {
            IrtAuthenticationToken irtAuthenticationToken = (IrtAuthenticationToken) authentication;
            if (AccountType.API_KEY == irtAuthenticationToken.getAccountType()) {
                String principalName = getPrincipalName(irtAuthenticationToken);
                IrtOauthClient irtOauthClient = irtOauthClientDao.selectByClientId(principalName);
                if (irtOauthClient == null) {
                    throw new IllegalArgumentException(String.format("Cannot find IrtOauthClient with clientId %s", principalName));
                }
                // The technical user's name and technicalId both come from the client name: a
                // client named reports gives the name "reports technical user" and the technicalId
                // "reports". The organizationId is copied from the client.
                TechnicalUser technicalUser = new TechnicalUser();
                technicalUser.setOrganizationId(irtOauthClient.getOrganizationId());
                technicalUser.setName(String.format("%s technical user", irtOauthClient.getClientName()));
                technicalUser.setTechnicalId(irtOauthClient.getClientName());
                return technicalUser;
            }
        }
        return retrieveRegularUser(userDao, withRoles);
    }

    /**
     * Looks up the user whose email equals the name from getPrincipalName(); withRoles selects the
     * query that also loads roles, and a missing user gives null.
     */
    private User retrieveRegularUser(UserDao userDao, boolean withRoles) {
        String username = getPrincipalName();
        if (withRoles) {
            return userDao.getWithRolesByEmail(username);
        } else {
            return userDao.getByEmail(username);
        }
    }
}
