/*
 * Reads and updates IflowDocumentation records and their statuses for an agent and organization,
 * through the mapper from the inherited no-argument getMapperWithCurrentContext. Methods that take
 * an id list return early when the list is null or empty, and then no mapper call is made. In that
 * case the finders return an immutable empty list, the bulk failure mark returns 0 and the delete
 * does nothing. The other methods, including the moves to failed or complete and the per-agent
 * counts, forward their arguments to the mapper in the order received.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.FailedDocumentationInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.IflowDocumentationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class IflowDocumentationDao extends AbstractDao<IflowDocumentationMapper> {

    /**
     * The batch-qualified mapper and the session factory go to AbstractDao, and this class reads
     * no fields of its own.
     */
    public IflowDocumentationDao(
        IflowDocumentationMapper iflowDocumentationMapper,
        @Qualifier("batchIflowDocumentationMapper") IflowDocumentationMapper batchIflowDocumentationMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(iflowDocumentationMapper, batchIflowDocumentationMapper, sqlSessionFactory);
    }

    public List<IflowDocumentation> findByIds(
        List<String> documentationIds,
        String agentId,
        String organizationId
    ) {
        // List.of() is immutable, so a caller that adds to this result gets
        // UnsupportedOperationException. Only a non-empty list reaches the mapper.
        if (documentationIds == null || documentationIds.isEmpty()) {
            return List.of();
        }
        return getMapperWithCurrentContext().findByIds(documentationIds, agentId, organizationId);
    }

    public List<IflowDocumentation> findByTrackedObjectIds(
        List<String> trackedObjectIds,
        String agentId,
        String organizationId
    ) {
        // CollectionUtils.isEmpty covers both null and empty, matching the explicit check in
        // findByIds.
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return List.of();
        }

        return getMapperWithCurrentContext().findByTrackedObjectIds(trackedObjectIds, agentId, organizationId);
    }

    /**
     * Both limit and status are passed unchecked. The plural variant below takes a list of
     * statuses under the parameter name status.
     */
    public List<IflowDocumentation> findIflowDocumentationsByStatus(
        IflowDocumentationStatus status,
        int limit,
        String agentId,
        String organizationId
    ) {
        return getMapperWithCurrentContext().findIflowDocumentationsByStatus(status, limit, agentId, organizationId);
    }

    public List<IflowDocumentation> findIflowDocumentationsByStatuses(
        List<IflowDocumentationStatus> status,
        int limit,
        String agentId,
        String organizationId
    ) {
        return getMapperWithCurrentContext().findIflowDocumentationsByStatuses(status, limit, agentId, organizationId);
    }

    /**
     * Returns TrackedObjectShortInfo rather than IflowDocumentation rows, and limit goes to the
     * mapper unchanged.
     */
    public List<TrackedObjectShortInfo> findTrackedObjectsWithoutDocumentation(int limit, String agentId, String organizationId) {
        return getMapperWithCurrentContext().findTrackedObjectsWithoutDocumentation(limit, agentId, organizationId);
    }

    /**
     * Returns a single result, and what comes back when nothing matches is up to the mapper.
     */
    public IflowDocumentation findByTrackedObjectId(String trackedObjectId, String agentId, String organizationId) {
        return getMapperWithCurrentContext().findByTrackedObjectId(trackedObjectId, agentId, organizationId);
    }

    public void updateStatusAndErrorMessageByBatchId(
        String batchId,
        IflowDocumentationStatus status,
        String errorMessage,
        String agentId,
        String organizationId
    ) {
        getMapperWithCurrentContext().updateStatusAndErrorMessageByBatchId(batchId, status, errorMessage, agentId, organizationId);
    }

    /**
     * Names the row by id and also passes batchId, errorMessage and the caller's lastUpdatedAt, so
     * the timestamp comes from the caller and not from this class.
     */
    public void markIflowDocumentationsAsFailedById(
        String id,
        String batchId,
        String errorMessage,
        Date lastUpdatedAt,
        String agentId,
        String organizationId
    ) {
        getMapperWithCurrentContext().markIflowDocumentationsAsFailedById(id, batchId, errorMessage, lastUpdatedAt, agentId, organizationId);
    }

    /**
     * Returns 0 without a mapper call when the list is null or empty, and otherwise returns the
     * mapper's int.
     */
    public int markPendingDocumentationsAsFailedByIds(
        List<String> documentationIds,
        String errorMessage,
        Date lastUpdatedAt,
        String agentId,
        String organizationId
    ) {
        if (CollectionUtils.isEmpty(documentationIds)) {
            return 0;
        }
        return getMapperWithCurrentContext()
            .markPendingDocumentationsAsFailedByIds(documentationIds, errorMessage, lastUpdatedAt, agentId, organizationId);
    }

    /**
     * Delegates to the mapper's completeIflowDocumentationsById with the documentation text, the
     * model name and the caller's timestamp, in the order received.
     */
    public void completeIflowDocumentationById(
        String id,
        String batchId,
        String documentationText,
        String model,
        Date lastUpdatedAt,
        String agentId,
        String organizationId
    ) {
        getMapperWithCurrentContext().completeIflowDocumentationsById(id, batchId, documentationText, model, lastUpdatedAt, agentId, organizationId);
    }

    public List<FailedDocumentationInfo> findFailedDocumentationInfoPerAgent(String agentId, String organizationId) {
        return getMapperWithCurrentContext().findFailedDocumentationInfoPerAgent(agentId, organizationId);
    }

    /**
     * The count for one status is worked out by the mapper within the agent and organization
     * given.
     */
    public int countByStatusPerAgent(IflowDocumentationStatus status, String agentId, String organizationId) {
        return getMapperWithCurrentContext().countByStatusPerAgent(status, agentId, organizationId);
    }

    public int insert(IflowDocumentation iflowDocumentation) {
        return getMapperWithCurrentContext().insert(iflowDocumentation);
    }

    public int update(IflowDocumentation iflowDocumentation) {
        return getMapperWithCurrentContext().update(iflowDocumentation);
    }

    /**
     * Returns silently on a null or empty list, so callers cannot tell a skipped delete from one
     * that ran.
     */
    public void deleteByIds(List<String> documentationIdsToRemove, String agentId, String organizationId) {
        if (CollectionUtils.isEmpty(documentationIdsToRemove)) {
            return;
        }
        getMapperWithCurrentContext().deleteByIds(documentationIdsToRemove, agentId, organizationId);
    }
}
