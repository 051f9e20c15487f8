/*
 * Inserts, updates and deletes CPI integration object data, returning the int that the mapper or
 * the inherited helper produces. The overloads without batchMode behave differently: insert uses
 * the no-argument getMapperWithCurrentContext, while update calls its flagged overload with
 * isBatchContext().
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiIntegrationObjectDataDao extends AbstractDao<CpiIntegrationObjectDataMapper> {

    public CpiIntegrationObjectDataDao(
        CpiIntegrationObjectDataMapper mapper,
        @Qualifier("batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The delete count is whatever the inherited helper produces from calling deleteByIds on
        // the mapper bound here.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public int insert(CpiIntegrationObjectData cpiIntegrationObjectData) {
        return getMapperWithCurrentContext().insert(cpiIntegrationObjectData);
    }

    public int insert(CpiIntegrationObjectData cpiIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(cpiIntegrationObjectData);
    }

    public int update(CpiIntegrationObjectData cpiIntegrationObjectData) {
        // Goes through the flagged overload, so the mapper choice follows isBatchContext() rather
        // than the no-argument lookup that insert uses.
        return update(cpiIntegrationObjectData, isBatchContext());
    }

    public int update(CpiIntegrationObjectData cpiIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(cpiIntegrationObjectData);
    }
}
