/*
 * Attaches alerts to an existing ticket in one transaction and can also create test cases from
 * those alerts and link them to the ticket. The ticket is loaded by id within the organization.
 * The requested alerts are then searched in the same organization with their attachments
 * initialized. Their ids are narrowed to alerts that exist and are not yet linked, and a link is
 * written for each. When the request asks for it, test cases are built from every found alert and
 * linked through TicketTestCasesLinkingService. The same batchMode flag, true, goes to every DAO
 * and search call.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.request.AttachAlertsToTicketRequest;
import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.AlertTestCaseCreationServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.service.AlertSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class TicketAlertsLinkingService {

    private final TicketDao ticketDao;
    private final TicketTestCasesLinkingService ticketTestCasesLinkingService;
    private final AlertSearchService alertSearchService;
    private final AlertTestCaseCreationServiceFacade alertTestCaseCreationServiceFacade;

    @Transactional
    public void attachAlerts(AttachAlertsToTicketRequest attachAlertsToTicketRequest, String organizationId) throws LicenseException {
        log.debug("#attachAlerts(AttachAlertsToTicketRequest attachAlertsToTicketRequest, String organizationId): {}, {}", attachAlertsToTicketRequest, organizationId);

        // The flag is passed unchanged to the ticket DAO and the alert search, so what it changes
        // happens inside those callees.
        boolean batchMode = true;

        String ticketId = attachAlertsToTicketRequest.getTicketId();
        Ticket existingTicket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        // An unknown ticket, or one from another organization, aborts the request before any alert
        // is searched or linked.
        if (existingTicket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }

        List<String> alertIds = attachAlertsToTicketRequest.getAlertIds();
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setAlertIds(alertIds);
        alertSearchCriteria.setInitAttachments(true);

        List<Alert> alerts = alertSearchService.searchAlerts(alertSearchCriteria, batchMode);

        // excluding IDs of non-existing alerts
        alertIds = Utils.getValuesList(alerts, AbstractEntity::getId);

        // excluding the alerts which have been already attached to the ticket
        List<String> alreadyAssignedAlertIds = ticketDao.getAlertIdsByTicketId(ticketId, batchMode);
        // Example: the request has a1, a2 and a3, a3 is not found, and a1 is already linked; only
        // a2 gets a new link, so repeated requests do not create duplicate links.
        alertIds.removeAll(alreadyAssignedAlertIds);

        for (String alertId : alertIds) {
            ticketDao.addLinkBetweenTicketAndAlert(ticketId, alertId, batchMode);
        }

        if (attachAlertsToTicketRequest.isCreateTestCaseAutomatically()) {
            // This loop covers every found alert, including ones that were already attached
            // earlier, not only the newly linked ids.
            for (Alert alert : alerts) {
                // The same inbound message is set on the ticket before each createFromAlert call,
                // so the ticket object passed in always carries the request's message.
                existingTicket.setInboundMessage(attachAlertsToTicketRequest.getInboundMessage());
                List<TestCase> testCases = alertTestCaseCreationServiceFacade.createFromAlert(alert, existingTicket, organizationId);
                LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest = new LinkTicketWithTestCasesRequest();
                // Only the ids of the test cases just created for this alert are added, with one
                // linking call per alert.
                linkTicketWithTestCasesRequest.setSelectedTestCaseIdsForAdding(Utils.getValuesList(testCases, AbstractEntity::getId));
                ticketTestCasesLinkingService.linkTicketWithTestCases(existingTicket.getId(), linkTicketWithTestCasesRequest, organizationId);
            }
        }
    }

}
