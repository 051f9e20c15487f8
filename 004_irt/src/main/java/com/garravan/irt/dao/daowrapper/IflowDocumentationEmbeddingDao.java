/*
 * Reads and writes IflowDocumentationEmbedding rows and runs vector top-k searches through the
 * mapper from the inherited no-argument getMapperWithCurrentContext. Lookups, counts and the
 * search forward the agent and organization scope unchanged. updateStatusByBatchId,
 * markInBatchEmbeddingsAsFailedPerAgent, completeEmbeddingById and
 * markEmbeddingAsFailedByDocumentationId stamp their writes with new Date(), taken in this JVM at
 * call time. insert and the delete take no timestamp here.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.iflowdocumentation.EmbeddingSearchResult;
import com.garravan.irt.common.model.iflowdocumentation.FailedDocumentationInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentationEmbedding;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentationEmbeddingStatus;
import com.garravan.irt.dao.IflowDocumentationEmbeddingMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * DAO for IflowDocumentationEmbedding.
 * <p>
 * PostgreSQL only — all other operations than {@link #isEmbeddingAvailable()} check the database type and throw
 * {@link IllegalStateException} if the currently configured type is not PostgreSQL.
 */
@Slf4j
@Component
@DaoComponent
public class IflowDocumentationEmbeddingDao extends AbstractDao<IflowDocumentationEmbeddingMapper> {

    /**
     * Spring fills this from irt.db.type after construction. Comparisons use equalsIgnoreCase, so
     * PostgreSQL or POSTGRESQL pass just as postgresql does, while mysql does not.
     */
    @Value("${irt.db.type:}")
    private String databaseType;

    public IflowDocumentationEmbeddingDao(
        IflowDocumentationEmbeddingMapper mapper,
        @Qualifier("batchIflowDocumentationEmbeddingMapper") IflowDocumentationEmbeddingMapper batchMapper,
        SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Returns {@code true} if the current database type is PostgreSQL and
     * the pgvector extension and the embedding table are both present.
     */
    public boolean isEmbeddingAvailable() {
        // Returning false here instead of calling validateDatabaseType lets callers probe support
        // on any database without catching an exception.
        if (!"postgresql".equalsIgnoreCase(databaseType)) {
            return false;
        }

        // The && short-circuits, so the table query runs only when the extension query returned
        // more than 0; for example, counts of 1 and 0 give false.
        IflowDocumentationEmbeddingMapper iflowDocumentationEmbeddingMapper = getMapperWithCurrentContext();
        return iflowDocumentationEmbeddingMapper.isPgVectorExtensionExists() > 0 &&
            iflowDocumentationEmbeddingMapper.isEmbeddingTableExists() > 0;
    }

    public IflowDocumentationEmbedding findByDocumentationId(
        String iflowDocumentationId,
        String agentId,
        String organizationId
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findByDocumentationId(iflowDocumentationId, agentId, organizationId);
    }

    /**
     * queryVector arrives already as a String and is forwarded unparsed, together with limit and
     * the scope.
     */
    public List<EmbeddingSearchResult> searchTopK(
        String queryVector,
        String agentId,
        String organizationId,
        int limit
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().searchTopK(queryVector, agentId, organizationId, limit);
    }

    public int countPendingByAgent(
        String agentId,
        String organizationId
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().countPendingByAgent(agentId, organizationId);
    }

    public int countByStatusPerAgent(
        IflowDocumentationEmbeddingStatus status,
        String agentId,
        String organizationId
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().countByStatusPerAgent(status, agentId, organizationId);
    }

    public List<FailedDocumentationInfo> findFailedEmbeddingInfoPerAgent(
        String agentId,
        String organizationId
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findFailedEmbeddingInfoPerAgent(agentId, organizationId);
    }

    public List<IflowDocumentation> findDocumentationsWithoutEmbedding(
        int limit,
        String agentId,
        String organizationId
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findDocumentationsWithoutEmbedding(limit, agentId, organizationId);
    }

    public void insert(IflowDocumentationEmbedding iflowDocumentationEmbedding) {
        validateDatabaseType();
        getMapperWithCurrentContext().insert(iflowDocumentationEmbedding);
    }

    public void updateStatusByBatchId(
        IflowDocumentationEmbeddingStatus status,
        String errorMessage,
        String batchId,
        String agentId,
        String organizationId
    ) {
        // status.name() is evaluated after the type check, so a null status passes validation and
        // then throws NullPointerException before the mapper runs. The mapper gets the enum name,
        // errorMessage, the current time, batchId and the scope, which is a different order from
        // this method's parameters.
        validateDatabaseType();
        getMapperWithCurrentContext().updateStatusAndErrorByBatchId(
            status.name(),
            errorMessage,
            new Date(),
            batchId,
            agentId,
            organizationId
        );
    }

    /**
     * No batch id is passed, only the error text, the current time and the agent and organization
     * scope. The mapper's int is returned.
     */
    public int markInBatchEmbeddingsAsFailedPerAgent(
        String errorMessage,
        String agentId,
        String organizationId
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().markInBatchEmbeddingsAsFailedPerAgent(
            errorMessage,
            new Date(),
            agentId,
            organizationId
        );
    }

    /**
     * The float array is passed as received, with the model name and the current time, and its
     * length is not checked here.
     */
    public void completeEmbeddingById(
        float[] vectorValues,
        String model,
        String id,
        String agentId,
        String organizationId
    ) {
        validateDatabaseType();
        getMapperWithCurrentContext().completeEmbeddingById(
            vectorValues,
            model,
            new Date(),
            id,
            agentId,
            organizationId
        );
    }

    /**
     * errorMessage is the last parameter here but the first argument to markEmbeddingAsFailedById,
     * and failedId becomes that method's id argument.
     */
    public void markEmbeddingAsFailedByDocumentationId(
        String failedId,
        String agentId,
        String organizationId,
        String errorMessage
    ) {
        validateDatabaseType();
        getMapperWithCurrentContext().markEmbeddingAsFailedById(
            errorMessage,
            new Date(),
            failedId,
            agentId,
            organizationId
        );
    }

    /**
     * Forwards only the documentation id and the scope, with no timestamp.
     */
    public void deleteFailedByDocumentationId(
        String iflowDocumentationId,
        String agentId,
        String organizationId
    ) {
        validateDatabaseType();
        getMapperWithCurrentContext().deleteFailedByDocumentationId(
            iflowDocumentationId,
            agentId,
            organizationId
        );
    }

    public List<IflowDocumentationEmbedding> findByBatchId(
        String batchId,
        String agentId,
        String organizationId
    ) {
        validateDatabaseType();
        return getMapperWithCurrentContext().findByBatchId(
            batchId,
            agentId,
            organizationId
        );
    }

    /**
     * Each caller runs this before it fetches the mapper, so on any other database the call fails
     * with IllegalStateException and no query is issued.
     */
    private void validateDatabaseType() {
        if (!"postgresql".equalsIgnoreCase(databaseType)) {
            throw new IllegalStateException(
                "IFlow documentation embeddings are available only for PostgreSQL db with enabled vector extension"
            );
        }
    }
}
