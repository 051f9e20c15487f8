/*
 * Wraps the alert-metadata mapper for deletes and criteria searches, passing a default mapper, a
 * qualified batch mapper and the session factory to the inherited base class. Deletes pass an id
 * list and a mapper method reference to an inherited helper. The search makes one copy of the
 * criteria and lets an inherited helper feed it alert-id lists, adding every mapper result to one
 * list. Callers choose the mapper with a batchMode flag, except the one-argument delete, which
 * asks isBatchContext().
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ApiManagementAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.dao.ApiManagementAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ApiManagementAlertMetadataDao extends AbstractDao<ApiManagementAlertMetadataMapper> {

    public ApiManagementAlertMetadataDao(
        ApiManagementAlertMetadataMapper mapper,
        @Qualifier("batchApiManagementAlertMetadataMapper") ApiManagementAlertMetadataMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // getMapperWithCurrentContext(batchMode) runs once, when the method reference is built, so
        // every deleteByIds call the helper makes goes to that same mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public int deleteByAlertIds(List<String> alertIds) {
        // Batch mode here comes from isBatchContext() rather than from the caller.
        return deleteByAlertIds(alertIds, isBatchContext());
    }

    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            alertIds,
            getMapperWithCurrentContext(batchMode)::deleteByAlertIds
        );
    }

    public List<ApiManagementAlertMetadata> searchByCriteria(ApiManagementAlertMetadataSearchCriteria apiManagementAlertMetadataSearchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(apiManagementAlertMetadataSearchCriteria);
        List<ApiManagementAlertMetadata> apiManagementAlertMetadataObjects = new ArrayList<>();
        // The lambda sets alertIds on this object, never on the argument, and reuses it for every
        // callback, so only alertIds changes between mapper calls.
        ApiManagementAlertMetadataSearchCriteria partialApiManagementAlertMetadataSearchCriteria = ApiManagementAlertMetadataSearchCriteria.copyApiManagementAlertMetadataSearchCriteria(apiManagementAlertMetadataSearchCriteria);
        performPartialOperation(
            numberOfElementsInAllLists,
            apiManagementAlertMetadataSearchCriteria.getAlertIds(),
            sublist -> {
                partialApiManagementAlertMetadataSearchCriteria.setAlertIds(sublist);
                // Results are appended in callback order and nothing here removes duplicates, so a
                // row returned by two mapper calls appears twice.
                apiManagementAlertMetadataObjects.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialApiManagementAlertMetadataSearchCriteria));
            }
        );
        return apiManagementAlertMetadataObjects;
    }

    private int getNumberOfElementsInAllLists(ApiManagementAlertMetadataSearchCriteria apiManagementAlertMetadataSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        // Only alertIds is counted, and CollectionUtils.size returns 0 for null, so a null list
        // gives a total of 0.
        numberOfElementsInAllLists += CollectionUtils.size(apiManagementAlertMetadataSearchCriteria.getAlertIds());
        return numberOfElementsInAllLists;
    }
}
