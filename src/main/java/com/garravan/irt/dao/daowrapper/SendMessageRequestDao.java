/*
 * Reads, inserts and updates send message requests through the mapper that AbstractDao picks from
 * each call's batchMode flag. A lookup is by id within an organization, and the mapper's row or
 * row count is returned unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.SendMessageRequestMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Send message requests of the testing tool (payloads are blob store entries).
 */
@Component
@DaoComponent
public class SendMessageRequestDao extends AbstractDao<SendMessageRequestMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchSendMessageRequestMapper,
     * keeping it apart from the unqualified mapper.
     */
    public SendMessageRequestDao(
        SendMessageRequestMapper mapper,
        @Qualifier("batchSendMessageRequestMapper") SendMessageRequestMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public SendMessageRequest getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(SendMessageRequest sendMessageRequest, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(sendMessageRequest);
    }

    public int update(SendMessageRequest sendMessageRequest, boolean batchMode) {
        // This DAO has no delete; requests are only created, read and updated through it.
        return getMapperWithCurrentContext(batchMode).update(sendMessageRequest);
    }
}
