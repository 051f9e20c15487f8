/*
 * Searches, reads and writes releases and the links between a release and ticket ids, passing each
 * call's batchMode flag to getMapperWithCurrentContext. Bulk deletes by id lists go through the
 * inherited helper, with lambdas that fetch the mapper on every call. Links are added and removed
 * one pair at a time, or cleared for many releases at once.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.dao.ReleaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Releases.
 */
@Component
@DaoComponent
public class ReleaseDao extends AbstractDao<ReleaseMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchReleaseMapper, keeping it
     * apart from the unqualified mapper.
     */
    public ReleaseDao(
        ReleaseMapper mapper,
        @Qualifier("batchReleaseMapper") ReleaseMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Release> searchByCriteria(ReleaseSearchCriteria releaseSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(releaseSearchCriteria);
    }

    public Release getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        // The release is looked up by id within the organization, and whatever the mapper returns
        // is passed back without a check.
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(Release release, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(release);
    }

    public int update(Release release, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(release);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // Deleting releases here does not clear their ticket links;
        // deleteAllLinksBetweenReleaseAndTicketsByReleaseIds is a separate call.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, part -> getMapperWithCurrentContext(batchMode).deleteByIds(part));
    }

    public List<String> getTicketIdsByReleaseId(String releaseId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketIdsByReleaseId(releaseId);
    }

    public int addLinkBetweenReleaseAndTicket(String releaseId, String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenReleaseAndTicket(releaseId, ticketId);
    }

    public int deleteLinkBetweenReleaseAndTicket(String releaseId, String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteLinkBetweenReleaseAndTicket(releaseId, ticketId);
    }

    public int deleteAllLinksBetweenReleaseAndTicketsByReleaseIds(List<String> releaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(releaseIds, part -> getMapperWithCurrentContext(batchMode).deleteAllLinksBetweenReleaseAndTicketsByReleaseIds(part));
    }
}
