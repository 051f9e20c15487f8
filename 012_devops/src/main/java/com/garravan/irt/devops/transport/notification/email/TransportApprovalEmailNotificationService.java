/*
 * Builds and sends HTML email notifications about transport approvals, picking recipients and
 * content from a transport's status, its group and its landscape. sendEmailNotificationIfNeeds
 * first classifies the transport. It then either mails the configured reviewers about transports
 * waiting for approval, or mails ticket assignees, ticket creators and the group creator about the
 * result of a review. sendEmailNotificationOnAssignedReviewerChange tells the other reviewers that
 * one reviewer has started work. Each sending path loads the organization's users once into a map
 * keyed by email, which serves name lookup, recipient filtering and address choice, and each
 * resolves the landscape item under review through getLandscapeItemThatHasBeenReviewed.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportEmailNotificationType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Package-private Spring service. The sending itself goes through sendEmail, inherited from
 * AbstractEmailNotificationService, which is called here with subject, recipient address and HTML
 * body in that order.
 */
@Slf4j
@Service
class TransportApprovalEmailNotificationService extends AbstractEmailNotificationService {

    /**
     * Subject for reviewers; the placeholder receives the technical ticket ids joined with ", ".
     */
    private static final String REVIEWER_EMAIL_NOTIFICATION_SUBJECT = "Please approve transports for %s";
    /**
     * Placeholders are the display name of the assigned reviewer, then the technical id of the
     * transport.
     */
    private static final String ASSIGNED_REVIEWER_EMAIL_NOTIFICATION_SUBJECT = "%s started review of %s";
    private static final String ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_SUBJECT = "Request of transports approval for %s was processed";

    /**
     * Seven placeholders in order: recipient name, technical transport ids, technical ticket ids,
     * landscape name, target system description, transport links separated by <br>, and the ticket
     * block, which already ends with the signature.
     */
    private static final String REVIEWER_EMAIL_NOTIFICATION_TEMPLATE =
        "Hello %s<br>" +
            "<br>" +
            "A user has requested review of %s for %s.<br>" +
            "Landscape name: %s<br>" +
            "To target system: %s<br>" +
            "Please approve: <br>" +
            "%s<br>" +
            "<br>" +
            "Tickets:<br>" +
            "%s";

    /**
     * Seven placeholders in order: recipient name, assigned reviewer name, transport link,
     * landscape name, target item definition, ticket block, and the signature, which is passed as
     * its own argument.
     */
    private static final String ASSIGNED_REVIEWER_EMAIL_NOTIFICATION_TEMPLATE =
        "Hello %s<br>" +
            "<br>" +
            "%s started review of %s.<br>" +
            "Landscape name: %s<br>" +
            "Target system: %s<br>" +
            "<br>" +
            "Tickets:<br>" +
            "%s" +
            "%s";

    /**
     * Five placeholders in order: recipient name, landscape name, target system description,
     * ticket block and transport block. The signature is appended to the transport block, so the
     * template has no slot for it.
     */
    private static final String ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_TEMPLATE =
        "Hello %s<br>" +
            "<br>" +
            "Request of transports approval was processed.<br>" +
            "Landscape name: %s<br>" +
            "To target system: %s<br>" +
            "<br>" +
            "Tickets:<br>" +
            "%s" +
            "Transports:<br>" +
            "%s";

    /**
     * Filled once per transport with its link, a colored status word from getTransportStatus, the
     * reviewer and the escaped comment.
     */
    private static final String EMAIL_NOTIFICATION_TRANSPORT_INFO_TEMPLATE =
        "Transport %s was %s<br>" +
            "Reviewer: %s<br>" +
            "Comment: %s<br>" +
            "<br>";

    /**
     * Filled once per ticket with the internal link, the escaped title, the external link
     * (possibly empty) and the escaped description, or an empty string when the description is
     * blank.
     */
    private static final String EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE =
        "Ticket %s<br>" +
            "Ticket title: %s<br>" +
            "External ID: %s<br>" +
            "Ticket description: %s<br>" +
            "<br>";

    private final TransportDao transportDao;

    private final UserSearchService userSearchService;

    private final PropertyServiceFacade propertyServiceFacade;

    private final TicketSearchService ticketSearchService;

    /**
     * Base URL from the report.url property. Every internal link is this value followed by a
     * "#/devops/..." fragment.
     */
    private final String contextUrl;

    public TransportApprovalEmailNotificationService(
        TransportDao transportDao,
        UserSearchService userSearchService,
        MailPropertiesService mailPropertiesService,
        PropertyServiceFacade propertyServiceFacade,
        @Value("${report.url}") String contextUrl,
        EmailSenderFactory emailSenderFactory,
        TicketSearchService ticketSearchService
    ) {
        super(emailSenderFactory, mailPropertiesService);
        this.transportDao = transportDao;
        this.userSearchService = userSearchService;
        this.propertyServiceFacade = propertyServiceFacade;
        this.contextUrl = contextUrl;
        this.ticketSearchService = ticketSearchService;
    }

    /**
     * Entry point for status changes. batchMode is true here and is passed on to the transport and
     * ticket searches. The switch covers the three results that
     * determineTransportEmailNotificationType returns.
     */
    void sendEmailNotificationIfNeeds(Transport transport) {
        log.debug("#sendEmailNotificationIfNeeds: transport={}", transport.getTechnicalTransportId());
        boolean batchMode = true;

        TransportEmailNotificationType emailNotificationType = determineTransportEmailNotificationType(transport);
        switch (emailNotificationType) {
            case NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE -> {
                sendEmailNotificationToCreatorAndAssignee(transport, batchMode);
            }
            case NOTIFICATION_TO_REVIEWERS -> {
                sendEmailNotificationToReviewers(transport, batchMode);
            }
            case WITHOUT_NOTIFICATION -> {
                log.debug("Email notification for transport with groupId = {} and id = {} is skipped", transport.getGroupId(), transport.getId());
            }
        }
    }

    /**
     * Notifies the reviewers other than the assigned one that review has started. Unlike the entry
     * point above, it checks the landscape setting itself, looks only at this one transport rather
     * than its group, and searches tickets with batchMode false.
     */
    void sendEmailNotificationOnAssignedReviewerChange(Transport transport) {
        log.debug("#sendEmailNotificationOnAssignedReviewerChange: transport={}", transport.getTechnicalTransportId());

        boolean batchMode = false;

        if (!transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig().isEnableForApprovalActions()) {
            return;
        }

        List<Ticket> tickets = ticketSearchService.getTicketsByTransports(List.of(transport), transport.getOrganizationId(), batchMode);
        var userEmailToUserMap = Utils.buildIdToObjectMap(
            userSearchService.getAllWithStubbedPasswordAndRoles(transport.getOrganizationId()),
            User::getEmail
        );
        // The assigned reviewer is removed so that person gets no mail about their own action. The
        // creator may already be absent, depending on the property read in
        // getReviewersFromTransport.
        Set<String> reviewers = getReviewersFromTransport(transport);
        reviewers.remove(transport.getAssignedReviewer());

        for (String reviewer : reviewers) {
            // The literal "superUser" is never mailed, in this loop or the two below.
            if ("superUser".equals(reviewer)) {
                continue;
            }
            // A known user with a non-blank notification email gets that address; otherwise the
            // reviewer string itself is used. Example: reviewer r1 whose user record has
            // notification address n1 is mailed at n1, while an unknown r2 is mailed at r2.
            User mappedUser = userEmailToUserMap.get(reviewer);
            String targetEmailOfReviewer = Optional.ofNullable(mappedUser)
                .map(User::getEmailForNotification)
                .filter(StringUtils::isNotBlank)
                .orElse(reviewer);

            // The subject uses the assigned reviewer's display name and falls back to the raw
            // stored string when no user matches.
            sendEmail(
                ASSIGNED_REVIEWER_EMAIL_NOTIFICATION_SUBJECT.formatted(getUserName(transport.getAssignedReviewer(), userEmailToUserMap), transport.getTechnicalTransportId()),
                targetEmailOfReviewer,
                buildBodyForAssignedReviewerEmailNotification(
                    transport,
                    tickets,
                    reviewer,
                    transport.getLandscape(),
                    getLandscapeItemThatHasBeenReviewed(transport),
                    userEmailToUserMap
                )
            );
        }
    }

    /**
     * Returns the user's name when the email is a key of the map, otherwise the email string
     * unchanged.
     */
    private String getUserName(String email, Map<String, User> userEmailToUserMap) {
        return userEmailToUserMap.containsKey(email) ? userEmailToUserMap.get(email).getName() : email;
    }

    /**
     * Decides who, if anyone, is mailed. The landscape switch is checked before any database
     * search, and the sibling status check runs before the status switch.
     */
    private TransportEmailNotificationType determineTransportEmailNotificationType(Transport transport) {
        if (!transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig().isEnableForApprovalActions()) {
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
        List<Transport> transportsWithSameGroupId;
        // Composite landscapes with the locked-version workflow judge the transport alone. All
        // other landscapes load every transport sharing its groupId, fetched without landscapes.
        if (transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            transportsWithSameGroupId = List.of(transport);
        } else {
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(transport.getOrganizationId());
            transportSearchCriteria.setGroupId(transport.getGroupId());
            transportsWithSameGroupId = transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria);
        }
        // An empty result leaves nothing to report, so it is logged and treated as no
        // notification.
        if (transportsWithSameGroupId.isEmpty()) {
            log.warn("Transports with transportGroupId {} wasn't found", transport.getGroupId());
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
        // The whole group must be in a matching state. Example: the transport is DECLINED and its
        // siblings are IN_PROGRESS and DECLINED, so all match and creators and assignees are
        // notified. If one sibling is still CREATED, no mail is sent.
        if (!transport.getLandscape().isCompositeWithLockedVersionWorkflow() && !checkThatAllTransportsHaveSimilarStatus(transportsWithSameGroupId, transport.getStatus())) {
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }

        TransportEmailNotificationType type;
        // WAITING_FOR_APPROVAL goes to reviewers. DECLINED, CREATED and IN_PROGRESS report a
        // review result. Any other status sends nothing.
        switch (transport.getStatus()) {
            case WAITING_FOR_APPROVAL -> type = TransportEmailNotificationType.NOTIFICATION_TO_REVIEWERS;
            case DECLINED, CREATED, IN_PROGRESS -> type = TransportEmailNotificationType.NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE;
            default -> type = TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
        return type;
    }

    /**
     * Sends each reviewer one combined request covering the group, or only this transport on
     * locked-version composite landscapes. The search is limited to transports still
     * WAITING_FOR_APPROVAL.
     */
    private void sendEmailNotificationToReviewers(Transport transport, boolean batchMode) {
        log.debug("#sendEmailNotificationToReviewers: transport={}", transport.getTechnicalTransportId());
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(transport.getOrganizationId());
        if (transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            transportSearchCriteria.setTransportIds(List.of(transport.getId()));
        } else {
            transportSearchCriteria.setGroupId(transport.getGroupId());
        }
        transportSearchCriteria.setTransportStatuses(SetUtils.hashSet(TransportStatus.WAITING_FOR_APPROVAL));
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<Ticket> tickets = ticketSearchService.getTicketsByTransports(transports, transport.getOrganizationId(), batchMode);
        var userEmailToUserMap = Utils.buildIdToObjectMap(
            userSearchService.getAllWithStubbedPasswordAndRoles(transport.getOrganizationId()),
            User::getEmail
        );
        // Reviewers, landscape and target item all come from the first found transport. The search
        // must therefore return at least one transport, and the whole group is handled under that
        // transport's landscape.
        Set<String> reviewers = getReviewersFromTransport(transports.get(0));
        // Example: tickets with technical ids T1 and T2 give the subject "Please approve
        // transports for T1, T2". Every reviewer gets the same subject and transport list; only
        // the greeting differs.
        List<String> ticketTechnicalIds = Utils.getValuesList(tickets, Ticket::getTechnicalTicketId);
        for (String reviewer : reviewers) {
            if ("superUser".equals(reviewer)) {
                continue;
            }
            User mappedUser = userEmailToUserMap.get(reviewer);
            String targetEmailOfReviewer = Optional.ofNullable(mappedUser)
                .map(User::getEmailForNotification)
                .filter(StringUtils::isNotBlank)
                .orElse(reviewer);
            sendEmail(
                String.format(REVIEWER_EMAIL_NOTIFICATION_SUBJECT, StringUtils.join(ticketTechnicalIds, ", ")),
                targetEmailOfReviewer,
                buildBodyForReviewerEmailNotification(
                    transports,
                    tickets,
                    reviewer,
                    transports.get(0).getLandscape(),
                    getLandscapeItemThatHasBeenReviewed(transports.get(0)),
                    userEmailToUserMap
                )
            );
        }
    }

    /**
     * Reports a finished review. Receivers are gathered into a map from email to the tickets that
     * concern them, so a person who is both assignee and creator gets a single email.
     */
    private void sendEmailNotificationToCreatorAndAssignee(Transport transport, boolean batchMode) {
        log.debug("#sendEmailNotificationToCreatorAndAssignee: transport={}", transport.getTechnicalTransportId());
        // Scoped like the reviewer path but without a status filter, so transports of every status
        // in the group are found.
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(transport.getOrganizationId());
        if (transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            transportSearchCriteria.setTransportIds(List.of(transport.getId()));
        } else {
            transportSearchCriteria.setGroupId(transport.getGroupId());
        }
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<Ticket> tickets = ticketSearchService.getTicketsByTransports(transports, transport.getOrganizationId(), batchMode);
        var userEmailToUserMap = Utils.buildIdToObjectMap(
            userSearchService.getAllWithStubbedPasswordAndRoles(transport.getOrganizationId()),
            User::getEmail
        );
        Map<String, Set<Ticket>> receiverEmailToTicketsMap = new HashMap<>();
        // Assignees first, then ticket creators, then the creator of the first transport. Each
        // step merges into the same map, adding tickets to an existing receiver's set rather than
        // replacing it.
        appendTicketsAssigneesToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap);
        appendTicketsCreatorsToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap);
        // The group creator receives all tickets, not only the ones they created or are assigned
        // to.
        appendTransportGroupCreatorToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap, transports.get(0).getCreatedBy());

        for (Map.Entry<String, Set<Ticket>> receiverEmailToTickets : receiverEmailToTicketsMap.entrySet()) {
            String receiverEmail = receiverEmailToTickets.getKey();
            Set<Ticket> preparedTickets = receiverEmailToTickets.getValue();
            if ("superUser".equals(receiverEmail)) {
                continue;
            }
            User mappedUser = userEmailToUserMap.get(receiverEmail);
            String targetEmailOfReviewer = Optional.ofNullable(mappedUser)
                .map(User::getEmailForNotification)
                .filter(StringUtils::isNotBlank)
                .orElse(receiverEmail);
            // The subject lists only this receiver's tickets, in set iteration order. Example: a
            // receiver assigned T1 who also created T3 gets "Request of transports approval for
            // T1, T3 was processed".
            List<String> ticketTechnicalIds = Utils.getValuesList(preparedTickets, Ticket::getTechnicalTicketId);
            sendEmail(
                String.format(ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_SUBJECT, StringUtils.join(ticketTechnicalIds, ", ")),
                targetEmailOfReviewer,
                buildBodyForAssigneeOrCreatorEmailNotification(
                    getTransportsRelatedToPreparedTickets(preparedTickets),
                    preparedTickets,
                    receiverEmail,
                    transports.get(0).getLandscape(),
                    getLandscapeItemThatHasBeenReviewed(transports.get(0)),
                    userEmailToUserMap
                )
            );
        }
    }

    /**
     * Keys tickets by their assignee's email.
     */
    private void appendTicketsAssigneesToEmailNotificationReceivers(
        Map<String, Set<Ticket>> receiverEmailToTicketsMap, List<Ticket> tickets, Map<String, User> userEmailToUserMap
    ) {
        appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap, Ticket::getAssigneeEmail);
    }

    /**
     * Keys tickets by their creator's email.
     */
    private void appendTicketsCreatorsToEmailNotificationReceivers(
        Map<String, Set<Ticket>> receiverEmailToTicketsMap, List<Ticket> tickets, Map<String, User> userEmailToUserMap
    ) {
        appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap, Ticket::getCreatedBy);
    }

    /**
     * Groups tickets by the key the fetcher returns and merges each group into the receiver map. A
     * key that is not the email of a known organization user is skipped, so an assignee without a
     * user account produces no receiver.
     */
    private void appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(
        Map<String, Set<Ticket>> receiverEmailToTicketsMap, List<Ticket> tickets, Map<String, User> userEmailToUserMap, Function<Ticket, String> keyFetcher
    ) {
        Map<String, List<Ticket>> creatorToTicketsMap = Utils.buildIdToObjectsMapFromList(tickets, keyFetcher);

        for (Map.Entry<String, List<Ticket>> assigneeToTickets : creatorToTicketsMap.entrySet()) {
            if (!userEmailToUserMap.containsKey(assigneeToTickets.getKey())) {
                continue;
            }
            receiverEmailToTicketsMap.computeIfAbsent(assigneeToTickets.getKey(), k -> new HashSet<>()).addAll(assigneeToTickets.getValue());
        }
    }

    /**
     * Adds the group creator only when that email belongs to a known user. The caller passes the
     * createdBy of the first transport.
     */
    private void appendTransportGroupCreatorToEmailNotificationReceivers(
        Map<String, Set<Ticket>> receiverEmailToTicketsMap,
        List<Ticket> tickets,
        Map<String, User> userEmailToUserMap,
        String transportsGroupCreatorEmail
    ) {
        // getOrDefault with a null default behaves the same as a plain get.
        User transportsCreator = userEmailToUserMap.getOrDefault(transportsGroupCreatorEmail, null);

        if (transportsCreator != null) {
            receiverEmailToTicketsMap.computeIfAbsent(transportsGroupCreatorEmail, k -> new HashSet<>()).addAll(tickets);
        }
    }

    /**
     * Unions the transports attached to each ticket. A transport linked from several tickets
     * appears once, as decided by Transport equality.
     */
    private Set<Transport> getTransportsRelatedToPreparedTickets(Collection<Ticket> tickets) {
        Set<Transport> transportsRelatedToPreparedTickets = new HashSet<>();
        for (Ticket ticket : tickets) {
            transportsRelatedToPreparedTickets.addAll(ticket.getTransports());
        }
        return transportsRelatedToPreparedTickets;
    }

    /**
     * Returns a mutable copy, so the removals here and in the caller leave the landscape data
     * untouched. On Platform.CPI it reads the reviewers configured on the landscape item under
     * review, so it can throw where getLandscapeItemThatHasBeenReviewed does. On other platforms
     * it reads the landscape-wide list.
     */
    private Set<String> getReviewersFromTransport(Transport transport) {
        Set<String> reviewerEmails;
        if (Platform.CPI.equals(transport.getLandscape().getPlatform())) {
            LandscapeItem nextLandscapeItem = getLandscapeItemThatHasBeenReviewed(transport);
            reviewerEmails = new HashSet<>(nextLandscapeItem.getDeserializedAdditionalData().getReviewerEmails());
        } else {
            reviewerEmails = new HashSet<>(transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails());
        }

        // Organization-level property looked up by name, with "true" passed as the third argument.
        Property transportCreatorCanApproveOwnTransportsProperty = propertyServiceFacade.getByOrganizationIdAndName(
            transport.getOrganizationId(),
            "transportCreatorCanApproveOwnTransports", "true"
        );

        // parseBoolean is true only for "true" in any case. Any other value, including null,
        // removes the transport creator from the reviewers below.
        boolean transportCreatorCanApproveOwnTransports = Boolean.parseBoolean(transportCreatorCanApproveOwnTransportsProperty.getValue());

        if (!transportCreatorCanApproveOwnTransports) {
            reviewerEmails.remove(transport.getCreatedBy());
        }

        return reviewerEmails;
    }

    // In-progress transports match a waiting-for-approval status; declined and in-progress count as the same status
    private boolean checkThatAllTransportsHaveSimilarStatus(Collection<Transport> transports, TransportStatus transportStatus) {
        // Example with WAITING_FOR_APPROVAL: siblings that are WAITING_FOR_APPROVAL or IN_PROGRESS
        // pass, and a DECLINED one fails. With DECLINED or IN_PROGRESS, any mix of those two
        // passes, and CREATED matches only CREATED. An empty collection returns true.
        for (Transport transport : transports) {
            if ((
                TransportStatus.WAITING_FOR_APPROVAL.equals(transportStatus) && TransportStatus.IN_PROGRESS.equals(transport.getStatus())
            ) || (
                (TransportStatus.DECLINED.equals(transportStatus) || TransportStatus.IN_PROGRESS.equals(transportStatus))
                    && (TransportStatus.DECLINED.equals(transport.getStatus()) || TransportStatus.IN_PROGRESS.equals(transport.getStatus()))
            ) || transportStatus.equals(transport.getStatus())
            ) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Finds the landscape item the review is about. Non-CPI and binary landscapes always use the
     * item at index 1, the second item, so their landscapes need at least two items.
     */
    private LandscapeItem getLandscapeItemThatHasBeenReviewed(Transport transport) {
        if (!Platform.CPI.equals(transport.getLandscape().getPlatform()) || transport.getLandscape().isBinary()) {
            return transport.getLandscape().getLandscapeItems().get(1);
        }
        // Only the three review statuses map to an item status. Any other status fails here with
        // an ApplicationException, after a warning is logged.
        LandscapeItemStatus landscapeItemStatus;
        switch (transport.getStatus()) {
            case WAITING_FOR_APPROVAL -> landscapeItemStatus = LandscapeItemStatus.WAITING_FOR_APPROVAL;
            case DECLINED -> landscapeItemStatus = LandscapeItemStatus.DECLINED;
            case IN_PROGRESS -> landscapeItemStatus = LandscapeItemStatus.IN_PROGRESS;
            default -> {
                log.warn(
                    String.format(
                        "Send approval email notification is available only for transports with status: WAITING_FOR_APPROVAL, IN_PROGRESS, DECLINED, but was gotten transport with status %s",
                        transport.getStatus()
                    )
                );
                throw new ApplicationException(
                    String.format(
                        "Send approval email notification is available only for transports with status: WAITING_FOR_APPROVAL, IN_PROGRESS, DECLINED, but was gotten transport with status %s",
                        transport.getStatus()
                    )
                );
            }
        }
        List<LandscapeItem> landscapeItems = transport.getLandscape().getLandscapeItems();
        LandscapeItem nextLandscapeItem = null;
        // The scan starts at index 1, skipping the first item, and returns the first item whose
        // stored approval data has the mapped status. Example: items [A, B, C], transport
        // WAITING_FOR_APPROVAL, approval data B=IN_PROGRESS and C=WAITING_FOR_APPROVAL. B is
        // passed over and C is returned.
        for (int i = 1; i < landscapeItems.size(); i++) {
            LandscapeItem currentLandscapeItem = landscapeItems.get(i);
            LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData()
                .getLandscapeItemIdToLandscapeItemApprovalData()
                .get(currentLandscapeItem.getId());
            if (landscapeItemApprovalData != null && landscapeItemStatus.equals(landscapeItemApprovalData.getLandscapeItemStatus())) {
                nextLandscapeItem = currentLandscapeItem;
                break;
            }
        }
        // Finding no matching item is a hard failure. It is logged with the full approval data map
        // and then thrown to the caller.
        if (nextLandscapeItem == null) {
            log.error(
                String.format(
                    "Transport with id %s doesn't contain landscape item approval data for landscape item with status %s, landscape items approval data: %s",
                    transport.getId(),
                    transport.getStatus(),
                    transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData()
                )
            );
            throw new ApplicationException(
                String.format(
                    "Transport with id %s doesn't contain landscape item approval data for landscape item with status %s, landscape items approval data: %s",
                    transport.getId(),
                    transport.getStatus(),
                    transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData()
                )
            );
        }
        return nextLandscapeItem;
    }

    /**
     * The ticket block is built first and the signature is appended to it, because the template
     * ends with the ticket placeholder.
     */
    private String buildBodyForReviewerEmailNotification(
        List<Transport> transports,
        List<Ticket> tickets,
        String reviewer,
        Landscape landscape,
        LandscapeItem targetLandscapeItem,
        Map<String, User> userEmailToUserMap
    ) {
        StringBuilder ticketsInfo = new StringBuilder();
        for (Ticket ticket : tickets) {
            ticketsInfo.append(
                String.format(
                    EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE,
                    getTicketLink(ticket),
                    escapeHtml(ticket.getName()),
                    getExternalTicketLink(ticket),
                    StringUtils.isNotBlank(ticket.getDescriptionLog()) ? escapeHtml(ticket.getDescriptionLog()) : ""
                )
            );
        }
        ticketsInfo.append("Regards,<br>Acme");
        // The greeting, landscape name and system description are escaped. Transport and ticket
        // ids are joined with ", " and transport links with "<br>".
        return String.format(
            REVIEWER_EMAIL_NOTIFICATION_TEMPLATE,
            escapeHtml(getUserName(reviewer, userEmailToUserMap)),
            StringUtils.join(Utils.getValuesList(transports, Transport::getTechnicalTransportId), ", "),
            StringUtils.join(Utils.getValuesList(tickets, Ticket::getTechnicalTicketId), ", "),
            escapeHtml(landscape.getName()),
            escapeHtml(targetLandscapeItem.getSystemDescription()),
            StringUtils.join(getTransportsLinks(transports), "<br>"),
            ticketsInfo
        );
    }

    /**
     * Single-transport variant for the mail about a reviewer change. Its tickets come from that
     * transport only.
     */
    private String buildBodyForAssignedReviewerEmailNotification(
        Transport transport,
        List<Ticket> tickets,
        String reviewer,
        Landscape landscape,
        LandscapeItem targetLandscapeItem,
        Map<String, User> userEmailToUserMap
    ) {
        StringBuilder ticketsInfo = new StringBuilder();

        for (Ticket ticket : tickets) {
            ticketsInfo.append(
                String.format(
                    EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE,
                    getTicketLink(ticket),
                    escapeHtml(ticket.getName()),
                    getExternalTicketLink(ticket),
                    StringUtils.isNotBlank(ticket.getDescriptionLog()) ? escapeHtml(ticket.getDescriptionLog()) : ""
                )
            );
        }

        // In this mail the target system is shown as the landscape item definition, not the system
        // description used by the other two bodies.
        return String.format(
            ASSIGNED_REVIEWER_EMAIL_NOTIFICATION_TEMPLATE,
            escapeHtml(getUserName(reviewer, userEmailToUserMap)),
            escapeHtml(getUserName(transport.getAssignedReviewer(), userEmailToUserMap)),
            getTransportsLinks(List.of(transport)).get(0),
            escapeHtml(landscape.getName()),
            targetLandscapeItem.getLandscapeItemDefinition(),
            ticketsInfo,
            "Regards,<br>Acme"
        );
    }

    /**
     * Builds the result mail from this receiver's tickets and the transports linked to them.
     */
    private String buildBodyForAssigneeOrCreatorEmailNotification(
        Collection<Transport> transports,
        Collection<Ticket> tickets,
        String assigneeOrCreator,
        Landscape landscape,
        LandscapeItem targetLandscapeItem,
        Map<String, User> userEmailToUserMap
    ) {
        StringBuilder ticketsInfo = new StringBuilder();
        for (Ticket ticket : tickets) {
            ticketsInfo.append(
                String.format(
                    EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE,
                    getTicketLink(ticket),
                    escapeHtml(ticket.getName()),
                    getExternalTicketLink(ticket),
                    StringUtils.isNotBlank(ticket.getDescriptionLog()) ? escapeHtml(ticket.getDescriptionLog()) : ""
                )
            );
        }

        StringBuilder transportsInfo = new StringBuilder();
        for (Transport transport : transports) {
            String reviewer = null;
            String reviewerComment = null;
            // On Platform.CPI landscapes that are not binary, the reviewer and comment come from
            // the approval data stored for the target landscape item. Elsewhere they come from the
            // last approval entry whose status is APPROVED or DECLINED.
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData()
                    .getLandscapeItemIdToLandscapeItemApprovalData()
                    .get(targetLandscapeItem.getId());
                if (landscapeItemApprovalData != null) {
                    reviewer = landscapeItemApprovalData.getReviewer();
                    reviewerComment = landscapeItemApprovalData.getReviewerComment();
                }
            } else {
                TransportApprovalData transportApprovalData = transport.getDeserializedAdditionalData()
                    .getLastTransportApprovalDataByApprovalStatus(SetUtils.hashSet(TransportApprovalStatus.APPROVED, TransportApprovalStatus.DECLINED));
                if (transportApprovalData != null) {
                    reviewer = transportApprovalData.getReviewer();
                    reviewerComment = transportApprovalData.getReviewerComment();
                }
            }
            // The reviewer is shown as "Name (email)" when the email belongs to a known user,
            // otherwise as stored. Example: stored reviewer r1 whose user is named R gives "R
            // (r1)".
            transportsInfo.append(
                String.format(
                    EMAIL_NOTIFICATION_TRANSPORT_INFO_TEMPLATE,
                    getTransportLink(transport),
                    getTransportStatus(transport),
                    escapeHtml(userEmailToUserMap.containsKey(reviewer)
                        ? String.format("%s (%s)", userEmailToUserMap.get(reviewer).getName(), reviewer) : reviewer),
                    StringUtils.isNotBlank(reviewerComment) ? escapeHtml(reviewerComment) : ""
                )
            );
        }
        transportsInfo.append("Regards,<br>Acme");
        // Greets the receiver by user name when known, otherwise by the raw email used as the map
        // key.
        return String.format(
            ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_TEMPLATE,
            escapeHtml(userEmailToUserMap.containsKey(assigneeOrCreator)
                ? userEmailToUserMap.get(assigneeOrCreator).getName() : assigneeOrCreator),
            escapeHtml(landscape.getName()),
            escapeHtml(targetLandscapeItem.getSystemDescription()),
            ticketsInfo,
            transportsInfo
        );
    }

    /**
     * The internal ticket link places the technical ticket id both in the URL fragment after
     * contextUrl and as the link text.
     */
    private String getTicketLink(Ticket ticket) {
        return String.format("<a href='%s#/devops/tickets/%s'>%s</a>", contextUrl, ticket.getTechnicalTicketId(), ticket.getTechnicalTicketId());
    }

    /**
     * Returns an empty string when both the link and the id are blank. Otherwise a missing link
     * becomes "#" and a missing id becomes the text "external ticket". Example: id X9 with a blank
     * link gives <a href='#'>X9</a>.
     */
    private String getExternalTicketLink(Ticket ticket) {
        if (!StringUtils.isNotBlank(ticket.getExternalTicketLink()) && !StringUtils.isNotBlank(ticket.getExternalTicketId())) {
            return "";
        }
        return String.format(
            "<a href='%s'>%s</a>",
            StringUtils.isNotBlank(ticket.getExternalTicketLink()) ? escapeHtml(ticket.getExternalTicketLink()) : "#",
            StringUtils.isNotBlank(ticket.getExternalTicketId()) ? escapeHtml(ticket.getExternalTicketId()) : "external ticket"
        );
    }

    /**
     * replaceEach substitutes in a single pass, so the "&" inside an inserted "&lt;" is not
     * escaped again. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. The single quote matters
     * because links here use href='...'. For null input, replaceEach returns null.
     */
    private static String escapeHtml(String value) {
        return StringUtils.replaceEach(
            value,
            new String[]{"&", "<", ">", "\"", "'"},
            new String[]{"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"}
        );
    }

    /**
     * The transport link places the technical transport id both in the URL fragment after
     * contextUrl and as the link text.
     */
    private String getTransportLink(Transport transport) {
        return String.format("<a href='%s#/devops/transport/%s'>%s</a>", contextUrl, transport.getTechnicalTransportId(), transport.getTechnicalTransportId());
    }

    /**
     * Keeps the input order, so the first link belongs to the first transport; the mail about a
     * reviewer change relies on this through get(0).
     */
    private List<String> getTransportsLinks(List<Transport> transports) {
        List<String> transportsLinks = new ArrayList<>();
        for (Transport transport : transports) {
            transportsLinks.add(getTransportLink(transport));
        }
        return transportsLinks;
    }

    /**
     * Maps the status to a colored word: CREATED is reported as "declined softly" and IN_PROGRESS
     * as "approved". Other statuses log a warning and yield an empty string instead of failing.
     */
    private String getTransportStatus(Transport transport) {
        switch (transport.getStatus()) {
            case DECLINED -> {
                return "<span style=\"color:red\">declined</span>";
            }
            case CREATED -> {
                return "<span style=\"color:red\">declined softly</span>";
            }
            case IN_PROGRESS -> {
                return "<span style=\"color:green\">approved</span>";
            }
            default -> {
                log.warn(
                    String.format(
                        "Send approval email notification is available only for transports with status: IN_PROGRESS, DECLINED, CREATED but was gotten transport with status %s",
                        transport.getStatus()
                    )
                );
                return "";
            }
        }
    }
}
