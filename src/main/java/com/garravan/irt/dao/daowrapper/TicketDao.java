/*
 * Forwards ticket reads, searches and writes to TicketMapper, together with the link rows that
 * join a ticket to alerts, tracked objects and test cases. Every method passes its batchMode flag
 * to the inherited getMapperWithCurrentContext. Links are added one pair per call. Tracked object
 * links can be removed in bulk for one ticket through the collection helper, and test case links
 * can be removed one pair at a time. Alert links have only read and add calls here.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Tickets and their links to alerts.
 */
@Component
@DaoComponent
public class TicketDao extends AbstractDao<TicketMapper> {

    /**
     * The qualifier makes the second argument the bean named batchTicketMapper, while the first
     * argument takes the default TicketMapper bean.
     */
    public TicketDao(
        TicketMapper mapper,
        @Qualifier("batchTicketMapper") TicketMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Ticket getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Returns full tickets; searchIdsByCriteria below takes the same criteria type when only the
     * ids are needed.
     */
    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(ticketSearchCriteria);
    }

    /**
     * Ids of the tickets the criteria match, without loading the tickets.
     */
    public List<String> searchIdsByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchIdsByCriteria(ticketSearchCriteria);
    }

    public List<String> getAlertIdsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAlertIdsByTicketId(ticketId);
    }

    /**
     * One call adds one ticket-alert pair; linking several alerts takes one call per alert.
     */
    public int addLinkBetweenTicketAndAlert(String ticketId, String alertId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenTicketAndAlert(ticketId, alertId);
    }

    public int insert(Ticket ticket, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(ticket);
    }

    public int update(Ticket ticket, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(ticket);
    }

    public List<String> getTrackedObjectIdsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTrackedObjectIdsByTicketId(ticketId);
    }

    /**
     * One call adds one ticket-tracked-object pair, whereas removal below takes a whole list of
     * tracked object ids.
     */
    public int addLinkBetweenTicketAndTrackedObject(String ticketId, String trackedObjectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenTicketAndTrackedObject(ticketId, trackedObjectId);
    }

    public int deleteLinksBetweenTicketAndTrackedObjects(String ticketId, List<String> trackedObjectIds, boolean batchMode) {
        // Only trackedObjectIds goes to the helper. The lambda captures ticketId and sends it with
        // every part, and it calls getMapperWithCurrentContext(batchMode) again for each part it
        // receives.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectIds, ids -> getMapperWithCurrentContext(batchMode).deleteLinksBetweenTicketAndTrackedObjects(ticketId, ids));
    }

    public List<String> getTestCaseIdsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTestCaseIdsByTicketId(ticketId);
    }

    public int addLinkBetweenTicketAndTestCase(String ticketId, String testCaseId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenTicketAndTestCase(ticketId, testCaseId);
    }

    /**
     * Removes exactly one ticket-test-case pair, the counterpart of
     * addLinkBetweenTicketAndTestCase.
     */
    public int deleteLinkBetweenTicketAndTestCase(String ticketId, String testCaseId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteLinkBetweenTicketAndTestCase(ticketId, testCaseId);
    }
}
