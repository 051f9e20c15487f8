/*
 * Finds the chat session that a request continues, or creates one, and stores the model's latest
 * response id on it. Lookups and updates match the session id, organization id and username
 * together. A session id that belongs to another user or organization therefore does not match,
 * and the caller gets a new session instead.
 */
package com.garravan.irt.ai.application.chat;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.common.model.chat.AiChatSession;
import com.garravan.irt.dao.daowrapper.AiChatSessionDao;

import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AiChatSessionStore {

    private final AiChatSessionDao aiChatSessionDao;

    /**
     * A non-null id that matches returns the stored session. A null id, or one with no match,
     * inserts a new session with a random UUID id, and the caller's id is not reused. Creation and
     * update times share one instant, and the last response id is left unset, so the first model
     * call has no previous response to chain from.
     */
    @Transactional
    public AiChatSession resolveSession(String chatSessionId, AiAuthorizationProfile authorizationProfile) {
        if (chatSessionId != null) {
            AiChatSession existingSession = aiChatSessionDao.findByIdAndOrganizationIdAndUsername(
                chatSessionId,
                authorizationProfile.getOrganizationId(),
                authorizationProfile.getUsername()
            );
            if (existingSession != null) {
                return existingSession;
            }
        }

        Date now = new Date();
        AiChatSession newSession = new AiChatSession();
        newSession.setId(UUID.randomUUID().toString());
        newSession.setOrganizationId(authorizationProfile.getOrganizationId());
        newSession.setUsername(authorizationProfile.getUsername());
        newSession.setCreatedAt(now);
        newSession.setUpdatedAt(now);
        aiChatSessionDao.insert(newSession);
        return newSession;
    }

    /**
     * Uses the same three-key match as the lookup, so only the owner's session row is updated.
     */
    @Transactional
    public void updateLastResponseId(String chatSessionId, String organizationId, String username, String lastResponseId) {
        aiChatSessionDao.updateLastResponseId(chatSessionId, organizationId, username, lastResponseId);
    }
}
