/*
 * Spring-managed data access for users, their user-role links and their message-monitor filter
 * role links, built on AbstractDao with a default and a batch UserMapper. Nearly every method
 * passes its arguments to the same-named method of the mapper from the inherited
 * getMapperWithCurrentContext, some with a batchMode flag and some without.
 * getSapUserNameToIrtUserName is the one method with logic of its own: it reads an organization's
 * users and inverts their mapped SAP user names into a lookup table.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.UserToMessageMonitorFilterRoleLink;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@DaoComponent
@Slf4j
@Component
public class UserDao extends AbstractDao<UserMapper> {

    /**
     * Gives AbstractDao the default mapper, the batchUserMapper bean and the session factory; this
     * class holds no state of its own.
     */
    public UserDao(UserMapper userMapper,
                   @Qualifier("batchUserMapper") UserMapper batchUserMapper,
                   SqlSessionFactory currentSqlSessionFactory
    ) {
        super(userMapper, batchUserMapper, currentSqlSessionFactory);
    }

    public List<User> getByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationId(organizationId);
    }

    public List<User> getByOrganizationIdAndEmails(String organizationId, List<String> emails, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationIdAndEmails(organizationId, emails);
    }

    /**
     * The single-argument overloads here and below call getMapperWithCurrentContext() without a
     * flag, so AbstractDao decides which mapper is used.
     */
    public User getByEmail(String userEmail) {
        return getMapperWithCurrentContext().getByEmail(userEmail);
    }

    public User getByEmail(String userEmail, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByEmail(userEmail);
    }

    public int update(User user, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(user);
    }

    public int update(User user) {
        return getMapperWithCurrentContext().update(user);
    }

    /**
     * Builds a map from each SAP user name to the IRT name of the user it is mapped to, across all
     * users of the organization. If two users list the same SAP name, the later user in query
     * order wins because put overwrites. For example, A mapping [s1, s2] and B mapping [s2] gives
     * {s1=A, s2=B}. An organization with no users gives an empty map.
     */
    public Map<String, String> getSapUserNameToIrtUserName(String organizationId, boolean batchMode) {
        log.debug("#getSapUserNameToIrtUserName(String organizationId, boolean batchMode): {}, {}", organizationId, batchMode);
        List<User> users = this.getByOrganizationId(organizationId, batchMode);
        Map<String, String> sapUserNameToIrtUserName = new HashMap<>();
        for (User user : users) {
            // Each user's additional data is deserialized at this point; a user whose mapped list
            // is empty adds no entries.
            for (String sapUserName : user.getDeserializedAdditionalData().getMappedSapUserNames()) {
                sapUserNameToIrtUserName.put(sapUserName, user.getName());
            }
        }
        return sapUserNameToIrtUserName;
    }

    public int getCountByEmail(String email) {
        return getMapperWithCurrentContext().getCountByEmail(email);
    }

    public List<User> getWithRolesByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().getWithRolesByOrganizationId(organizationId);
    }

    public int insert(User user) {
        return getMapperWithCurrentContext().insert(user);
    }

    public int addLinkToUserRole(String userId, String userRoleId) {
        return getMapperWithCurrentContext().addLinkToUserRole(userId, userRoleId);
    }

    public int addLinkToMessageMonitorFilterRole(UserToMessageMonitorFilterRoleLink userToMessageMonitorFilterRoleLink) {
        return getMapperWithCurrentContext().addLinkToMessageMonitorFilterRole(userToMessageMonitorFilterRoleLink);
    }

    public int deleteLinkToUserRole(String userId, String userRoleId) {
        return getMapperWithCurrentContext().deleteLinkToUserRole(userId, userRoleId);
    }

    public int deleteLinkToMessageMonitorFilterRole(String irtUserId, String messageMonitorFilterRole) {
        return getMapperWithCurrentContext().deleteLinkToMessageMonitorFilterRole(irtUserId, messageMonitorFilterRole);
    }

    public User getWithRolesByEmail(String email) {
        return getMapperWithCurrentContext().getWithRolesByEmail(email);
    }

    public User getWithRolesByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getWithRolesByIdAndOrganizationId(id, organizationId);
    }

    public List<User> getByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().getByOrganizationId(organizationId);
    }

    public int deleteUserById(String id) {
        return getMapperWithCurrentContext().deleteUserById(id);
    }

    /**
     * The DAO does no hashing of its own; it passes the password value straight to the mapper as
     * given.
     */
    public int updateCredentials(String email, String password) {
        return getMapperWithCurrentContext().updateCredentials(email, password);
    }
}
