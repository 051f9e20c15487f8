/*
 * Passes queries and writes for IflowContentBatch records straight to the mapper returned by the
 * inherited no-argument getMapperWithCurrentContext, with no logic of its own. Every finder and
 * the bulk delete take an agent id and an organization id and forward them unchanged, so scoping
 * is done in the mapper's queries.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatchStatus;
import com.garravan.irt.dao.IflowContentBatchMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class IflowContentBatchDao extends AbstractDao<IflowContentBatchMapper> {

    /**
     * The batch mapper is chosen by qualifier name, and both mappers and the session factory go to
     * AbstractDao unchanged.
     */
    public IflowContentBatchDao(
        IflowContentBatchMapper iflowContentBatchMapper,
        @Qualifier("batchIflowContentBatchMapper") IflowContentBatchMapper batchIflowContentBatchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(iflowContentBatchMapper, batchIflowContentBatchMapper, sqlSessionFactory);
    }

    public List<IflowContentBatch> findActiveBatchesForAgent(
        String agentId,
        String organizationId
    ) {
        return getMapperWithCurrentContext().findActiveBatchesForAgent(agentId, organizationId);
    }

    public List<IflowContentBatch> findActiveBatchesForAgentByType(
        String agentId,
        String organizationId,
        BatchType batchType
    ) {
        return getMapperWithCurrentContext().findActiveBatchesForAgentByType(agentId, organizationId, batchType);
    }

    /**
     * Returns nothing, so callers of insert and update cannot see how many rows were touched.
     */
    public void insert(IflowContentBatch iflowContentBatch) {
        getMapperWithCurrentContext().insert(iflowContentBatch);
    }

    public void update(IflowContentBatch iflowContentBatch) {
        getMapperWithCurrentContext().update(iflowContentBatch);
    }

    /**
     * Takes a single status, while findBatchesOlderThanByStatuses takes a list. Both forward the
     * cutoff date and the agent and organization scope as given.
     */
    public List<IflowContentBatch> findCompletedBatchesOlderThan(
        Date updatedBefore,
        IflowContentBatchStatus status,
        String agentId,
        String organizationId
    ) {
        return getMapperWithCurrentContext().findCompletedBatchesOlderThan(updatedBefore, status, agentId, organizationId);
    }

    public List<IflowContentBatch> findBatchesOlderThanByStatuses(
        Date updatedBefore,
        List<IflowContentBatchStatus> statuses,
        String agentId,
        String organizationId
    ) {
        return getMapperWithCurrentContext().findBatchesOlderThanByStatuses(updatedBefore, statuses, agentId, organizationId);
    }

    /**
     * There is no empty-list check. Whatever batchIds holds, null included, goes to the mapper,
     * and the mapper's int is returned.
     */
    public int deleteByIds(List<String> batchIds, String agentId, String organizationId) {
        return getMapperWithCurrentContext().deleteByIds(batchIds, agentId, organizationId);
    }
}
