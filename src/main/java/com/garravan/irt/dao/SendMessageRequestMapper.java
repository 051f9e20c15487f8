/*
 * MyBatis mapper that reads, inserts and updates SendMessageRequest records, with every read
 * scoped by organization.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SendMessageRequestMapper {

    /**
     * Gives null when no row comes back, not an exception.
     */
    SendMessageRequest getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    int insert(SendMessageRequest sendMessageRequest);

    int update(SendMessageRequest sendMessageRequest);
}
