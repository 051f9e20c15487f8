/*
 * Forwards AI chat session lookups, inserts, last-response updates and organization-scoped id
 * selection and deletion to AiChatSessionMapper. Every method uses the no-argument
 * getMapperWithCurrentContext(), so no caller here picks a mode per call.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.chat.AiChatSession;
import com.garravan.irt.dao.AiChatSessionMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AiChatSessionDao extends AbstractDao<AiChatSessionMapper> {

    public AiChatSessionDao(
            AiChatSessionMapper aiChatSessionMapper,
            @Qualifier("batchAiChatSessionMapper") AiChatSessionMapper batchAiChatSessionMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(aiChatSessionMapper, batchAiChatSessionMapper, sqlSessionFactory);
    }

    public AiChatSession findByIdAndOrganizationIdAndUsername(String id, String organizationId, String username) {
        return getMapperWithCurrentContext().findByIdAndOrganizationIdAndUsername(id, organizationId, username);
    }

    public void insert(AiChatSession aiChatSession) {
        getMapperWithCurrentContext().insert(aiChatSession);
    }

    public void updateLastResponseId(String id, String organizationId, String username, String lastResponseId) {
        // The update time is taken from the JVM clock at the moment of the call rather than
        // supplied by the caller.
        getMapperWithCurrentContext().updateLastResponseId(id, organizationId, username, lastResponseId, new Date());
    }

    /**
     * threshold, organizationId and limit are passed to the mapper unchanged, and the result has
     * the List<String> shape that deleteByIds takes.
     */
    public List<String> selectIdsUpdatedBefore(Date threshold, String organizationId, int limit) {
        return getMapperWithCurrentContext().selectIdsUpdatedBefore(threshold, organizationId, limit);
    }

    /**
     * Unlike AlertDao.deleteByIds, the whole id list goes to the mapper in a single call, and the
     * mapper's int is returned as is.
     */
    public int deleteByIds(List<String> ids, String organizationId) {
        return getMapperWithCurrentContext().deleteByIds(ids, organizationId);
    }
}
