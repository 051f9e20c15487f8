/*
 * Selects, inserts and deletes CPI endpoints; every method takes a batchMode flag that chooses the
 * mapper through the inherited getMapperWithCurrentContext. The lookup by tracked object group ids
 * and both id-list deletes pass the list and a bound mapper method to inherited helpers. The
 * deletes use the void variant, so callers get no row count. Lookups by agent and direction go
 * straight to the mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.dao.CpiEndpointMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiEndpointDao extends AbstractDao<CpiEndpointMapper> {

    public CpiEndpointDao(
        CpiEndpointMapper mapper,
        @Qualifier("batchCpiEndpointMapper") CpiEndpointMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<CpiEndpoint> selectCpiEndpointsByTrackedObjectGroupIds(
        List<String> trackedObjectGroupIds, boolean batchMode
    ) {
        // The mapper is chosen once, when the method reference is built, so every helper call for
        // this list uses that mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            trackedObjectGroupIds,
            getMapperWithCurrentContext(batchMode)::selectCpiEndpointsByTrackedObjectGroupIds
        );
    }

    public List<CpiEndpoint> selectCpiEndpointsByAgentIdAndDirection(
        String agentId, CpiEndpoint.Direction direction, boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).selectCpiEndpointsByAgentIdAndDirection(agentId, direction);
    }

    public List<CpiEndpoint> selectCpiEndpoints(
        String agentId, CpiEndpoint.Direction direction, List<CpiEndpoint.TypeAndValue> typeAndValueList, boolean batchMode
    ) {
        // The type-and-value list goes to the mapper whole, not through the inherited helpers used
        // for id lists.
        return getMapperWithCurrentContext(batchMode).selectCpiEndpoints(agentId, direction, typeAndValueList);
    }

    public void insert(CpiEndpoint cpiEndpoint, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(cpiEndpoint);
    }

    public void deleteByIds(List<String> ids, boolean batchMode) {
        // Unlike the other deleteByIds methods shown, this returns nothing, because it goes
        // through the void variant of the helper.
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(
            ids,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public void deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(
            trackedObjectGroupIds,
            getMapperWithCurrentContext(batchMode)::deleteByTrackedObjectGroupIds
        );
    }
}
