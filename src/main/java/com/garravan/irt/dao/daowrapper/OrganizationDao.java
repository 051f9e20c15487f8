/*
 * Lists active organizations, as ids or as full rows, through the mapper AbstractDao supplies. The
 * no-argument methods take the mode from isBatchContext, so they follow the caller's context
 * rather than an explicit flag.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Organization;
import com.garravan.irt.dao.OrganizationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Organizations, as far as jobs that run for every organization need them.
 */
@Component
@DaoComponent
public class OrganizationDao extends AbstractDao<OrganizationMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchOrganizationMapper, keeping
     * it apart from the unqualified mapper.
     */
    public OrganizationDao(
        OrganizationMapper mapper,
        @Qualifier("batchOrganizationMapper") OrganizationMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<String> getActiveOrganizationIds() {
        // Delegates to the flagged overload, so both variants share one mapper call.
        return getActiveOrganizationIds(isBatchContext());
    }

    public List<String> getActiveOrganizationIds(boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getActiveOrganizationIds();
    }

    /**
     * Called by the scheduled routes, which split the result and read each organization's id.
     */
    public List<Organization> getActiveOrganizations() {
        // Calls the mapper directly, because this method has no flagged overload.
        return getMapperWithCurrentContext(isBatchContext()).getActiveOrganizations();
    }
}
