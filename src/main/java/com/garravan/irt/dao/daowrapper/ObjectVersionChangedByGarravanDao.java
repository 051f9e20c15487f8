/*
 * Inserts, lists and deletes records of object versions changed on remote systems, keyed by
 * organization, agent, object type and name. Each method passes its batchMode flag to
 * getMapperWithCurrentContext and returns the mapper's result. Bulk deletes go through the
 * inherited helper, with the mapper bound once per call.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.ObjectVersionChangedByGarravanMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Records of object versions that the application produced on remote systems.
 */
@Component
@DaoComponent
public class ObjectVersionChangedByGarravanDao extends AbstractDao<ObjectVersionChangedByGarravanMapper> {

    /**
     * The qualifier binds the second argument to the bean named
     * batchObjectVersionChangedByGarravanMapper, keeping it apart from the unqualified mapper.
     */
    public ObjectVersionChangedByGarravanDao(
        ObjectVersionChangedByGarravanMapper mapper,
        @Qualifier("batchObjectVersionChangedByGarravanMapper") ObjectVersionChangedByGarravanMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(objectVersionChangedByGarravan);
    }

    /**
     * The records of the object (agent, type and name), oldest change date first.
     */
    public List<ObjectVersionChangedByGarravan> selectByAgentIdObjectTypeAndName(
        String organizationId, String agentId, TrackedObjectType objectType, String objectName, boolean batchMode
    ) {
        // organizationId is also passed to the mapper, even though the method name lists only
        // agent, type and name.
        return getMapperWithCurrentContext(batchMode).selectByAgentIdObjectTypeAndName(organizationId, agentId, objectType, objectName);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The method reference fixes the mapper before the helper runs, so every id list it passes
        // goes to that one mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }
}
