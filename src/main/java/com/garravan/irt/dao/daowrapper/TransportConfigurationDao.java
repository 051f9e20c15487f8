/*
 * Reads and inserts transport configurations keyed by a landscape id and by tracked object ids or
 * tracked object group ids, through TransportConfigurationMapper. The two list queries return an
 * empty list for no ids. Otherwise they hand the ids to performPartialOperation in sublists and
 * append each sublist's rows to one result list. insert passes no batchMode flag and takes the
 * mapper from getMapperWithCurrentContext() directly.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Transport configurations of tracked objects per landscape.
 */
@Component
@DaoComponent
public class TransportConfigurationDao extends AbstractDao<TransportConfigurationMapper> {

    /**
     * The qualifier makes the second argument the bean named batchTransportConfigurationMapper,
     * while the first argument takes the default mapper bean.
     */
    public TransportConfigurationDao(
        TransportConfigurationMapper mapper,
        @Qualifier("batchTransportConfigurationMapper") TransportConfigurationMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TransportConfiguration> getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(
        String landscapeId, List<String> trackedObjectIds, boolean batchMode
    ) {
        List<TransportConfiguration> transportConfigurations = new ArrayList<>();
        // A null or empty id list returns an empty mutable list without calling the mapper.
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return transportConfigurations;
        }
        // The +1 counts landscapeId, which is sent with every sublist, so 4 ids are counted as 5.
        // Rows from all sublists are appended in call order.
        performPartialOperation(trackedObjectIds.size() + 1, trackedObjectIds, sublist -> transportConfigurations.addAll(
            getMapperWithCurrentContext(batchMode).getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(landscapeId, sublist)
        ));
        return transportConfigurations;
    }

    /**
     * Per tracked object group, the latest transport configuration on the landscape.
     */
    public List<TransportConfiguration> getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
        String landscapeId, List<String> trackedObjectGroupIds, boolean batchMode
    ) {
        List<TransportConfiguration> transportConfigurations = new ArrayList<>();
        if (CollectionUtils.isEmpty(trackedObjectGroupIds)) {
            return transportConfigurations;
        }
        // Same split and count as above. The mapper picks the latest configuration separately
        // within each sublist of group ids.
        performPartialOperation(trackedObjectGroupIds.size() + 1, trackedObjectGroupIds, sublist -> transportConfigurations.addAll(
            getMapperWithCurrentContext(batchMode).getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(landscapeId, sublist)
        ));
        return transportConfigurations;
    }

    /**
     * There is no batchMode overload, so the mapper is the one getMapperWithCurrentContext()
     * returns without a flag.
     */
    public int insert(TransportConfiguration transportConfiguration) {
        return getMapperWithCurrentContext().insert(transportConfiguration);
    }
}
