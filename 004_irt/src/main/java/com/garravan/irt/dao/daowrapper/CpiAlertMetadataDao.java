/*
 * Stores and queries CPI alert metadata. It checks whether a row exists for a consumer, message
 * and alert time, deletes by ids or alert ids, searches by criteria over alert-id lists, and
 * inserts metadata followed by its custom headers. The mapper is chosen by a batchMode flag, by
 * isBatchContext() in the one-argument delete, or by the no-argument lookup in the insert. The
 * search reuses one copied criteria object, swapping in each alert-id list the inherited helper
 * supplies and joining the results.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.CpiAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiCustomHeader;
import com.garravan.irt.dao.CpiAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiAlertMetadataDao extends AbstractDao<CpiAlertMetadataMapper> {

    public CpiAlertMetadataDao(
        CpiAlertMetadataMapper mapper,
        @Qualifier("batchCpiAlertMetadataMapper") CpiAlertMetadataMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public boolean isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(String consumerId, String messageId, Date alertTime, boolean batchMode) {
        // All three values are passed to the mapper in one call, and the boolean is returned
        // unchanged.
        return getMapperWithCurrentContext(batchMode).isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(consumerId, messageId, alertTime);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteByAlertIds(List<String> alertIds) {
        return deleteByAlertIds(alertIds, isBatchContext());
    }

    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(alertIds, getMapperWithCurrentContext(batchMode)::deleteByAlertIds);
    }

    public List<CpiAlertMetadata> searchByCriteria(CpiAlertMetadataSearchCriteria cpiAlertMetadataSearchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(cpiAlertMetadataSearchCriteria);
        List<CpiAlertMetadata> cpiAlertMetadataObjects = new ArrayList<>();
        // This one object serves every callback, so after the search its alertIds holds the last
        // list that was set, not the full list.
        CpiAlertMetadataSearchCriteria partialCpiAlertMetadataSearchCriteria = CpiAlertMetadataSearchCriteria.copyCpiAlertMetadataSearchCriteria(cpiAlertMetadataSearchCriteria);
        performPartialOperation(
            numberOfElementsInAllLists,
            cpiAlertMetadataSearchCriteria.getAlertIds(),
            sublist -> {
                partialCpiAlertMetadataSearchCriteria.setAlertIds(sublist);
                // Each mapper call is chosen by batchMode again inside the lambda, and its results
                // are appended in the order the callbacks run.
                cpiAlertMetadataObjects.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialCpiAlertMetadataSearchCriteria));
            }
        );
        return cpiAlertMetadataObjects;
    }

    public void insertCpiAlertMetadataWithCustomHeaders(CpiAlertMetadata cpiAlertMetadata) {
        CpiAlertMetadataMapper cpiAlertMetadataMapper = getMapperWithCurrentContext();
        // The alert row is written before any header, using the same mapper instance that the
        // header inserts use.
        cpiAlertMetadataMapper.insert(cpiAlertMetadata);
        // Without message metadata, only the alert row is inserted and no header is written.
        if (cpiAlertMetadata.getMessageMetadata() != null) {
            for (CpiCustomHeader customHeader : cpiAlertMetadata.getMessageMetadata().getCustomHeaders()) {
                cpiAlertMetadataMapper.insertCpiCustomHeader(customHeader);
            }
        }
    }

    private int getNumberOfElementsInAllLists(CpiAlertMetadataSearchCriteria cpiAlertMetadataSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(cpiAlertMetadataSearchCriteria.getAlertIds());
        return numberOfElementsInAllLists;
    }
}
