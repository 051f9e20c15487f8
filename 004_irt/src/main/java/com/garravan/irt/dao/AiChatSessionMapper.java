package com.garravan.irt.dao;

import com.garravan.irt.common.model.chat.AiChatSession;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Data access Mapper for AI Chat Sessions.
 */
@Mapper
public interface AiChatSessionMapper {

    /**
     * Finds an AI chat session by its unique ID, specific organization ID, and username.
     */
    AiChatSession findByIdAndOrganizationIdAndUsername(String id, String organizationId, String username);

    /**
     * Inserts a new AI chat session into the database.
     *
     * @param aiChatSession The entity to insert.
     */
    void insert(AiChatSession aiChatSession);

    /**
     * Updates the last response ID of a conversation session.
     *
     * @param id             The ID of the session to update.
     * @param organizationId The organization ID of the session.
     * @param username       The username of the session.
     * @param lastResponseId The new last response ID to store.
     * @param updatedAt      The new update timestamp.
     */
    void updateLastResponseId(
            String id,
            String organizationId,
            String username,
            String lastResponseId,
            Date updatedAt
    );

    /**
     * Selects IDs of AI chat sessions for an organization that were last updated before the given date.
     */
    List<String> selectIdsUpdatedBefore(
            Date date,
            String organizationId,
            int limit
    );

    /**
     * Deletes AI chat sessions by their IDs and organization ID.
     */
    int deleteByIds(
            List<String> ids,
            String organizationId
    );
}
