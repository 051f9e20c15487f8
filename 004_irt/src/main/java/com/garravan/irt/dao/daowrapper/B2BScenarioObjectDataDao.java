/*
 * Reads, writes and deletes B2B scenario object data, found either by its own ids or by
 * integration object data ids. Each operation gets its mapper from the inherited
 * getMapperWithCurrentContext, mostly in pairs of overloads: one passes the caller's batchMode
 * flag, the other uses the no-argument lookup. List lookups and deletes hand the id list and a
 * bound mapper method reference to inherited helpers that return a list or a count. Single-id
 * reads, inserts and updates call the mapper directly.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.dao.B2BScenarioObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class B2BScenarioObjectDataDao extends AbstractDao<B2BScenarioObjectDataMapper> {

    public B2BScenarioObjectDataDao(
        B2BScenarioObjectDataMapper mapper,
        @Qualifier("batchB2BScenarioObjectDataMapper") B2BScenarioObjectDataMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public B2BScenarioObjectData selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    public B2BScenarioObjectData selectByCpiIntegrationObjectDataId(String cpiIntegrationObjectDataId) {
        return getMapperWithCurrentContext().selectByCpiIntegrationObjectDataId(cpiIntegrationObjectDataId);
    }

    public List<B2BScenarioObjectData> selectByIds(List<String> b2BScenarioObjectIds) {
        // The method reference is bound to the mapper chosen at this moment, so every call the
        // helper makes for this list uses that mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(b2BScenarioObjectIds, getMapperWithCurrentContext()::selectByIds);
    }

    public List<B2BScenarioObjectData> selectByIds(List<String> b2BScenarioObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(b2BScenarioObjectIds, getMapperWithCurrentContext(batchMode)::selectByIds);
    }

    public List<B2BScenarioObjectData> selectByCpiIntegrationObjectDataIds(List<String> cpiIntegrationObjectDataIds) {
        // Looks rows up by integration object data ids, not by this table's own ids; the returned
        // list is whatever the helper builds from the mapper calls.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(cpiIntegrationObjectDataIds, getMapperWithCurrentContext()::selectByCpiIntegrationObjectDataIds);
    }

    public List<B2BScenarioObjectData> selectByCpiIntegrationObjectDataIds(List<String> cpiIntegrationObjectDataIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(cpiIntegrationObjectDataIds, getMapperWithCurrentContext(batchMode)::selectByCpiIntegrationObjectDataIds);
    }

    public void insert(B2BScenarioObjectData b2BScenarioObjectData) {
        getMapperWithCurrentContext().insert(b2BScenarioObjectData);
    }

    public void insert(B2BScenarioObjectData b2BScenarioObjectData, boolean batchMode) {
        // Differs from the one-argument insert only in letting the caller's flag choose the
        // mapper.
        getMapperWithCurrentContext(batchMode).insert(b2BScenarioObjectData);
    }

    public void update(B2BScenarioObjectData b2BScenarioObjectData, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(b2BScenarioObjectData);
    }

    public void update(B2BScenarioObjectData b2BScenarioObjectData) {
        getMapperWithCurrentContext().update(b2BScenarioObjectData);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteByIds(List<String> ids) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext()::deleteByIds);
    }

    public int deleteByCpiIntegrationObjectDataIds(List<String> cpiIntegrationObjectDataIds, boolean batchMode) {
        // This delete has only a batchMode overload, so every caller must choose the mapper
        // explicitly.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(cpiIntegrationObjectDataIds, getMapperWithCurrentContext(batchMode)::deleteByCpiIntegrationObjectDataIds);
    }
}
