/*
 * Reads, inserts and deletes alert metadata rows through the mapper from AbstractDao. Lookups and
 * deletes take lists of alert ids and go through inherited helpers. insert has no batchMode flag
 * and uses the no-argument getMapperWithCurrentContext.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * DAO for PI/PO alert metadata (table pro_alert_metadata), in the style of CpiAlertMetadataDao.
 */
@Component
@DaoComponent
public class ProAlertMetadataDao extends AbstractDao<ProAlertMetadataMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchProAlertMetadataMapper,
     * keeping it apart from the unqualified mapper.
     */
    public ProAlertMetadataDao(
        ProAlertMetadataMapper mapper,
        @Qualifier("batchProAlertMetadataMapper") ProAlertMetadataMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ProAlertMetadata> searchByAlertIds(String organizationId, List<String> alertIds, boolean batchMode) {
        // The lambda adds organizationId to each list the helper passes and fetches the mapper on
        // every call. The helper's combined list is returned.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            alertIds,
            sublist -> getMapperWithCurrentContext(batchMode).searchByAlertIds(organizationId, sublist)
        );
    }

    public int insert(ProAlertMetadata proAlertMetadata) {
        return getMapperWithCurrentContext().insert(proAlertMetadata);
    }

    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        // Here a method reference binds the mapper once, and no organization id narrows the
        // delete.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            alertIds,
            getMapperWithCurrentContext(batchMode)::deleteByAlertIds
        );
    }
}
