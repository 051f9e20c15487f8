/*
 * Reads saved message monitor filters by id through the mapper from AbstractDao. The DAO keeps no
 * state of its own beyond what its constructor passes to AbstractDao.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Saved message monitor filters.
 */
@Component
@DaoComponent
public class MessageMonitorFilterDao extends AbstractDao<MessageMonitorFilterMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchMessageMonitorFilterMapper,
     * so it can receive a different bean from the unqualified mapper of the same type.
     */
    public MessageMonitorFilterDao(
        MessageMonitorFilterMapper mapper,
        @Qualifier("batchMessageMonitorFilterMapper") MessageMonitorFilterMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Null when there is no filter with the id.
     */
    public MessageMonitorFilter getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }
}
