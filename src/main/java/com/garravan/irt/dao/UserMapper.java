/*
 * MyBatis mapper for User records, their user-role links and their message monitor filter role
 * links. Users are read by email, by id within an organization or per organization, with or
 * without roles. Credentials are updated by email. It is registered as userMapper and
 * batchUserMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.UserToMessageMonitorFilterRoleLink;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface UserMapper {

    /**
     * Single result: a null return means no row, and several rows make MyBatis throw.
     */
    User getByEmail(String email);

    User getWithRolesByEmail(String email);

    User getWithRolesByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<User> getByOrganizationId(String organizationId);

    List<User> getWithRolesByOrganizationId(String organizationId);

    List<User> getByOrganizationIdAndEmails(@Param("organizationId") String organizationId, @Param("emails") List<String> emails);

    /**
     * Primitive int, so the statement must return a number; null makes MyBatis throw a
     * BindingException.
     */
    int getCountByEmail(String email);

    int insert(User user);

    int update(User user);

    /**
     * Keyed by email, not id; the int is the affected-row count under the SIMPLE mapper.
     */
    int updateCredentials(@Param("email") String email, @Param("password") String password);

    int deleteUserById(String id);

    int addLinkToUserRole(@Param("userId") String userId, @Param("userRoleId") String userRoleId);

    int deleteLinkToUserRole(@Param("userId") String userId, @Param("userRoleId") String userRoleId);

    int addLinkToMessageMonitorFilterRole(UserToMessageMonitorFilterRoleLink userToMessageMonitorFilterRoleLink);

    int deleteLinkToMessageMonitorFilterRole(@Param("userId") String userId, @Param("messageMonitorFilterRole") String messageMonitorFilterRole);
}
