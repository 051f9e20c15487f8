/*
 * Manages releases and their links to tickets: a criteria search, an organization-scoped lookup,
 * insert, update and bulk delete, plus listing, adding and removing ticket links.
 */
package com.garravan.irt.dao;

import org.apache.ibatis.annotations.Param;
import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.model.Release;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ReleaseMapper {

    List<Release> searchByCriteria(ReleaseSearchCriteria releaseSearchCriteria);

    Release getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    int insert(Release release);

    int update(Release release);

    /**
     * Ticket links have their own bulk delete, keyed by the same release ids.
     */
    int deleteByIds(List<String> ids);

    List<String> getTicketIdsByReleaseId(String releaseId);

    int addLinkBetweenReleaseAndTicket(@Param("releaseId") String releaseId, @Param("ticketId") String ticketId);

    int deleteLinkBetweenReleaseAndTicket(@Param("releaseId") String releaseId, @Param("ticketId") String ticketId);

    int deleteAllLinksBetweenReleaseAndTicketsByReleaseIds(List<String> releaseIds);
}
