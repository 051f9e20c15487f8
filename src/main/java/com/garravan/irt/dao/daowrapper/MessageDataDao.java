/*
 * Updates and bulk-deletes message data rows through the mapper that AbstractDao returns for each
 * call's batchMode flag, passing back the mapper's row count unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.dao.MessageDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Additional data rows of messages and test run results.
 */
@Component
@DaoComponent
public class MessageDataDao extends AbstractDao<MessageDataMapper> {

    public MessageDataDao(
        MessageDataMapper mapper,
        @Qualifier("batchMessageDataMapper") MessageDataMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int update(MessageData messageData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(messageData);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The method reference evaluates getMapperWithCurrentContext once, before the helper runs,
        // so every mapper call the helper makes uses that same mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }
}
