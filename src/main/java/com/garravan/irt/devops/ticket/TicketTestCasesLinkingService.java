/*
 * Reconciles a ticket's test case links in one transaction. It first checks that the ticket exists
 * in the organization and reads the current links once. It then adds the requested links that are
 * missing and deletes the requested ones that are present.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds and removes links between a ticket and test cases.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTestCasesLinkingService {

    private final TicketDao ticketDao;

    /**
     * Test cases already linked are not linked twice; removing a test case that is not linked does
     * nothing.
     */
    @Transactional
    public void linkTicketWithTestCases(String ticketId, LinkTicketWithTestCasesRequest request, String organizationId) {
        log.debug("#linkTicketWithTestCases: ticketId={}, request={}", ticketId, request);
        boolean batchMode = false;
        if (ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode) == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }
        // The fetched list is also extended with each new link, so an id repeated in the adding
        // list produces one link.
        List<String> linkedTestCaseIds = ticketDao.getTestCaseIdsByTicketId(ticketId, batchMode);
        for (String testCaseId : request.getSelectedTestCaseIdsForAdding()) {
            if (!linkedTestCaseIds.contains(testCaseId)) {
                ticketDao.addLinkBetweenTicketAndTestCase(ticketId, testCaseId, batchMode);
                linkedTestCaseIds.add(testCaseId);
            }
        }
        // Removal runs after adding, so an id found in both lists ends up unlinked, even if it was
        // first added in the loop above.
        for (String testCaseId : request.getSelectedTestCaseIdsForRemoving()) {
            if (linkedTestCaseIds.contains(testCaseId)) {
                ticketDao.deleteLinkBetweenTicketAndTestCase(ticketId, testCaseId, batchMode);
            }
        }
    }
}
