/*
 * MyBatis mapper for Ticket records and three link sets: alerts, tracked objects and test cases.
 * Tickets are found by id, by criteria or as criteria-matched ids only, and links are added per
 * pair. Tracked object links can also be removed for several ids at once. It is registered as
 * ticketMapper and batchTicketMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.Ticket;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TicketMapper {

    Ticket getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria);

    /**
     * Same criteria type as searchByCriteria, but returns only ids.
     */
    List<String> searchIdsByCriteria(TicketSearchCriteria ticketSearchCriteria);

    List<String> getAlertIdsByTicketId(String ticketId);

    int addLinkBetweenTicketAndAlert(@Param("ticketId") String ticketId, @Param("alertId") String alertId);

    int insert(Ticket ticket);

    int update(Ticket ticket);

    List<String> getTrackedObjectIdsByTicketId(String ticketId);

    int addLinkBetweenTicketAndTrackedObject(@Param("ticketId") String ticketId, @Param("trackedObjectId") String trackedObjectId);

    /**
     * Deletes the links from one ticket to each listed tracked object in one statement.
     */
    int deleteLinksBetweenTicketAndTrackedObjects(@Param("ticketId") String ticketId, @Param("trackedObjectIds") List<String> trackedObjectIds);

    List<String> getTestCaseIdsByTicketId(String ticketId);

    int addLinkBetweenTicketAndTestCase(@Param("ticketId") String ticketId, @Param("testCaseId") String testCaseId);

    /**
     * Removes one ticket/test case pair.
     */
    int deleteLinkBetweenTicketAndTestCase(@Param("ticketId") String ticketId, @Param("testCaseId") String testCaseId);
}
