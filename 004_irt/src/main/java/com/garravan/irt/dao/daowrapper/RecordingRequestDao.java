/*
 * Reads and writes recording requests through a mapper chosen per call, after handing both a
 * regular and a batch mapper to the shared base DAO. Overloads without a flag take the batch mode
 * from isBatchContext() and forward to the flagged version. Id-list arguments go through
 * base-class helpers instead of straight to the mapper. Criteria searches are run in parts over
 * one id list, and the results of every part are gathered into a single list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class RecordingRequestDao extends AbstractDao<RecordingRequestMapper> {

    /**
     * Takes the default mapper, the mapper bean qualified as the batch one, and the session
     * factory, and passes all three to AbstractDao.
     */
    public RecordingRequestDao(
        RecordingRequestMapper recordingRequestMapper,
        @Qualifier("batchRecordingRequestMapper") RecordingRequestMapper batchRecordingRequestMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(recordingRequestMapper, batchRecordingRequestMapper, sqlSessionFactory);
    }

    public RecordingRequest getById(String recordingRequestId) {
        return getById(
            recordingRequestId,
            isBatchContext()
        );
    }


    /**
     * The isBatch flag only selects the mapper through getMapperWithCurrentContext; the query
     * itself is the same either way.
     */
    public RecordingRequest getById(String recordingRequestId, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).getById(recordingRequestId);
    }

    public RecordingRequest getByIdAndOrganizationId(String recordingRequestId, String organizationId, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).getByIdAndOrganizationId(recordingRequestId, organizationId);
    }

    /**
     * The mapper method is passed as a reference to the base helper, so the helper controls how
     * the agent object id collection reaches the query and how the returned lists are combined.
     */
    public List<String> selectRecordingRequestIdsByAgentObjectIds(List<String> agentObjectIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            agentObjectIds,
            getMapperWithCurrentContext(isBatch)::selectRecordingRequestIdsByAgentObjectIds
        );

    }

    /**
     * Uses the no-argument getMapperWithCurrentContext, so callers cannot pick batch mode for this
     * query.
     */
    public List<String> selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(String agentId) {
        return getMapperWithCurrentContext().selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(agentId);
    }

    public int update(RecordingRequest recordingRequest) {
        return update(recordingRequest, isBatchContext());
    }

    public int update(RecordingRequest recordingRequest, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).update(recordingRequest);
    }

    /**
     * Like the agent lookup, the ids go through a base helper, which decides how the collection is
     * passed and how the int results become one count.
     */
    public int deleteByIds(List<String> recordingRequestIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            recordingRequestIds,
            getMapperWithCurrentContext(isBatch)::deleteByIds
        );
    }

    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria recordingRequestSearchCriteria) {
        return searchByCriteria(recordingRequestSearchCriteria, isBatchContext());
    }

    /**
     * Total is the sum of the sizes of all four id lists. CollectionUtils.size counts a null list
     * as zero, so criteria with 2500 integration object ids, no template ids, 10 test run ids and
     * null recording ids give 2510.
     */
    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria recordingRequestSearchCriteria, boolean isBatch) {
        int total = getNumberOfElementsInAllLists(recordingRequestSearchCriteria);

        List<RecordingRequest> recordingRequests = new ArrayList<>();
        // One copy is shared by every part. Each part overwrites only the list being split, so the
        // other lists keep the caller's values, and the setters never touch the caller's criteria.
        RecordingRequestSearchCriteria partialRecordingRequestSearchCriteria = RecordingRequestSearchCriteria.copyRecordingRequestSearchCriteria(recordingRequestSearchCriteria);

        // the query is split into parts by the first id list that holds more than 2000 elements
        if (CollectionUtils.size(recordingRequestSearchCriteria.getIntegrationObjectIds()) > 2000) {
            // With 2500 integration object ids and 3000 template ids, this first branch wins. The
            // template ids are then sent whole with every part, because only the first list over
            // the limit is split, in this fixed order.
            performPartialOperation(total, recordingRequestSearchCriteria.getIntegrationObjectIds(), integrationObjectIds -> {
                partialRecordingRequestSearchCriteria.setIntegrationObjectIds(integrationObjectIds);
                recordingRequests.addAll(getMapperWithCurrentContext(isBatch).searchByCriteria(partialRecordingRequestSearchCriteria));
            });
        } else if (CollectionUtils.size(recordingRequestSearchCriteria.getTestingTemplateIds()) > 2000) {
            performPartialOperation(total, recordingRequestSearchCriteria.getTestingTemplateIds(), testingTemplateIds -> {
                partialRecordingRequestSearchCriteria.setTestingTemplateIds(testingTemplateIds);
                recordingRequests.addAll(getMapperWithCurrentContext(isBatch).searchByCriteria(partialRecordingRequestSearchCriteria));
            });
        } else if (CollectionUtils.size(recordingRequestSearchCriteria.getTestRunIds()) > 2000) {
            performPartialOperation(total, recordingRequestSearchCriteria.getTestRunIds(), testRunIds -> {
                partialRecordingRequestSearchCriteria.setTestRunIds(testRunIds);
                recordingRequests.addAll(getMapperWithCurrentContext(isBatch).searchByCriteria(partialRecordingRequestSearchCriteria));
            });
        } else {
            // This fallback splits by recording request ids even when that list is short or empty.
            // It is reached whenever none of the other three lists exceeds 2000.
            performPartialOperation(total, recordingRequestSearchCriteria.getRecordingRequestIds(), recordingRequestIds -> {
                partialRecordingRequestSearchCriteria.setRecordingRequestIds(recordingRequestIds);
                recordingRequests.addAll(getMapperWithCurrentContext(isBatch).searchByCriteria(partialRecordingRequestSearchCriteria));
            });
        }

        return recordingRequests;
    }

    public int insert(RecordingRequest recordingRequest, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).insert(recordingRequest);
    }

    /**
     * Adds up the sizes of the four lists used by searchByCriteria, with null lists counting as
     * zero. The sum is passed to performPartialOperation as its total.
     */
    private int getNumberOfElementsInAllLists(RecordingRequestSearchCriteria recordingRequestSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(recordingRequestSearchCriteria.getIntegrationObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(recordingRequestSearchCriteria.getTestingTemplateIds());
        numberOfElementsInAllLists += CollectionUtils.size(recordingRequestSearchCriteria.getTestRunIds());
        numberOfElementsInAllLists += CollectionUtils.size(recordingRequestSearchCriteria.getRecordingRequestIds());
        return numberOfElementsInAllLists;
    }
}
