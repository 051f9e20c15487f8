/*
 * Looks up the message groups of a PI/PO integration object. It reads the object's message header
 * and agent connection, asks the adapter message monitor for every matching message in the date
 * range, and links the messages into parent-child trees. It then keeps the earliest roots up to
 * the limit and turns each root and its descendants into a bridge, sync or async group. A group
 * counts as already processed when a stored message of the organization has the root id as its
 * external id. The response carries the groups, that count and, only in debug mode, the progress
 * lines.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.MessageSearchService;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFilter;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ObjectFactory;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;
import com.garravan.irt.testing.polling.pi.dto.AdapterFrameworkDataWrapper;
import com.garravan.irt.testing.polling.pi.dto.AsyncPiMessageGroup;
import com.garravan.irt.testing.polling.pi.dto.AsyncSyncBridgePiMessageGroup;
import com.garravan.irt.testing.polling.pi.dto.LookupMessageGroupsResponse;
import com.garravan.irt.testing.polling.pi.dto.MessageGroupLookupResult;
import com.garravan.irt.testing.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.testing.polling.pi.dto.SyncPiMessageGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Finds the message groups of a PI/PO integration object in the adapter message monitor: the
 * root messages (messages without a parent) of the object's sender and interface started in a
 * time range, each with its child messages, and tells which of them were already processed
 * (loaded into IRT as messages with the root message id as external id).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PiMessageRootMessagesFinder {

    /**
     * A header part equal to this value means any value, so headerPart turns it into null and
     * buildFilter leaves that criterion out.
     */
    private static final String WILDCARD = "*";
    /**
     * Quality of service of synchronous PI messages.
     */
    private static final String BEST_EFFORT_QUALITY_OF_SERVICE = "BE";

    /**
     * objectFactory wraps the top-level filter fields; dataObjectFactory creates the party and
     * interface objects placed inside them.
     */
    private final ObjectFactory objectFactory = new ObjectFactory();
    private final com.garravan.irt.pro.adaptermessagemonitor.ws.data.ObjectFactory dataObjectFactory = new com.garravan.irt.pro.adaptermessagemonitor.ws.data.ObjectFactory();

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final MessageSearchService messageSearchService;

    /**
     * @param maxRootMessagesToFetch at most this many root messages (the earliest ones) form groups
     * @param debugMode              the response carries the progress log of the lookup
     */
    public LookupMessageGroupsResponse lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount(
        String integrationObjectId,
        String organizationId,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        boolean debugMode
    ) {
        log.debug("#lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount: {}, {}, {}, {}, {}, {}",
            integrationObjectId, organizationId, dateFrom, dateTo, maxRootMessagesToFetch, debugMode);
        // Progress lines are gathered on every run but returned only when debugMode is set.
        List<String> progressLogs = new ArrayList<>();

        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId, true, false);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        // The header supplies the sender and interface criteria, so an object without PI/PO data
        // or without a header stops here with an ApplicationException that names the object.
        if (proIntegrationObjectData == null || proIntegrationObjectData.getHeader() == null) {
            throw new ApplicationException(String.format("Integration object %s is not a PI/PO object with a message header", integrationObject.getEntityTitle()));
        }
        // The monitor is reached with the connection settings of the agent that the object belongs
        // to.
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(integrationObject.getAgent());

        MessageHeaderID header = proIntegrationObjectData.getHeader();
        // A null dateFrom or dateTo leaves that side of the time range open.
        AdapterFilter filter = buildFilter(header, dateFrom, dateTo);
        progressLogs.add(String.format("Looking up messages of %s (%s) from %s to %s", integrationObject.getEntityTitle(), proIntegrationObjectData.getHeader(), dateFrom, dateTo));

        // Root messages and the children sharing their sender; the children are the rest of the list.
        List<AdapterFrameworkData> messages = adapterMessageMonitorClient.getMessageList(connectionProperties, filter, Integer.MAX_VALUE);
        // The count covers roots and children alike, before any tree is built.
        progressLogs.add(String.format("%d messages found", messages.size()));

        // A root is any message whose parent is not in the fetched list, not only a message with
        // no parent at all.
        List<AdapterFrameworkDataWrapper> rootWrappers = buildMessageTrees(messages);
        // Sorts the roots by start time, earliest first, with a missing start time last, so the
        // cut below keeps the earliest roots. Every comparison rebuilds the IRT data from the raw
        // monitor data.
        rootWrappers.sort(Comparator.comparing(wrapper -> AdapterFrameworkIrtData.buildFromAdapterFrameworkData(wrapper.getAdapterFrameworkData()).getStartTime(),
            Comparator.nullsLast(Comparator.naturalOrder())));
        // For example, 12 roots with a limit of 10 keep the first 10 and log that only 10 are
        // used; with 10 or fewer roots all of them are kept.
        if (rootWrappers.size() > maxRootMessagesToFetch) {
            progressLogs.add(String.format("%d root messages found, only the first %d are used", rootWrappers.size(), maxRootMessagesToFetch));
            // subList is a view of the sorted list. Math.max keeps the end index from going below
            // zero, so a limit of zero or less yields no roots.
            rootWrappers = rootWrappers.subList(0, Math.max(maxRootMessagesToFetch, 0));
        } else {
            progressLogs.add(String.format("%d root messages found", rootWrappers.size()));
        }

        // Decided once for the object: when its additional data lists child scenarios in the
        // bridge, every group of this lookup becomes a bridge group.
        boolean asyncSyncBridge = CollectionUtils.isNotEmpty(proIntegrationObjectData.getDeserializedAdditionalData().getChildScenariosInTheBridge());
        List<MessageGroupLookupResult> messageGroupLookupResults = new ArrayList<>();
        int alreadyProcessedMessagesCount = 0;
        for (AdapterFrameworkDataWrapper rootWrapper : rootWrappers) {
            AdapterFrameworkIrtData rootAfd = AdapterFrameworkIrtData.buildFromAdapterFrameworkData(rootWrapper.getAdapterFrameworkData());
            // One search per root: the root counts as processed when any stored message of the
            // organization has its id as external id.
            boolean alreadyProcessed = isAlreadyProcessed(rootAfd.getMessageId(), organizationId);
            if (alreadyProcessed) {
                alreadyProcessedMessagesCount++;
            }
            // The root's status is also given to all of its children, so a processed root marks
            // the whole group as existing.
            MessagePollingStatus status = alreadyProcessed ? MessagePollingStatus.MESSAGE_ALREADY_EXISTS : MessagePollingStatus.NOT_LOADED;
            List<MessagePollingResult> childResults = new ArrayList<>();
            // Entries come from wrappers built in buildMessageTrees, which only wraps messages
            // that have an id. The root's own data is skipped by identity, so only descendants
            // become child results.
            for (AdapterFrameworkData child : rootWrapper.extractFlatListOfEntriesFromCurrentPosition()) {
                if (child != rootWrapper.getAdapterFrameworkData()) {
                    childResults.add(new MessagePollingResult(child.getMessageID().getValue(), status, null, null));
                }
            }
            // At lookup time the results carry only an id and a status; the stored entity id and
            // the error text stay null.
            PiMessageGroup messageGroup = buildMessageGroup(rootAfd, new MessagePollingResult(rootAfd.getMessageId(), status, null, null), childResults, asyncSyncBridge);
            messageGroupLookupResults.add(new MessageGroupLookupResult(messageGroup, alreadyProcessed));
            progressLogs.add(String.format("Root message %s started at %s with %d child messages%s",
                rootAfd.getMessageId(), rootAfd.getStartTime(), childResults.size(), alreadyProcessed ? ", already processed" : ""));
        }

        // Outside debug mode null is sent instead of the progress lines.
        return new LookupMessageGroupsResponse(messageGroupLookupResults, alreadyProcessedMessagesCount, debugMode ? progressLogs : null);
    }

    private AdapterFilter buildFilter(MessageHeaderID header, Date dateFrom, Date dateTo) {
        AdapterFilter filter = new AdapterFilter();
        filter.setArchive(false);
        if (dateFrom != null) {
            filter.setFromTime(objectFactory.createAdapterFilterFromTime(toXmlGregorianCalendar(dateFrom)));
        }
        if (dateTo != null) {
            filter.setToTime(objectFactory.createAdapterFilterToTime(toXmlGregorianCalendar(dateTo)));
        }
        // Each sender and interface part is used only when it holds a real value; a blank or
        // wildcard part drops that criterion and widens the search.
        if (StringUtils.isNotBlank(headerPart(header.getSenderPartyID()))) {
            filter.setSenderParty(objectFactory.createAdapterFilterSenderParty(buildParty(headerPart(header.getSenderPartyID()))));
        }
        if (StringUtils.isNotBlank(headerPart(header.getSenderComponentID()))) {
            filter.setSenderName(objectFactory.createAdapterFilterSenderName(headerPart(header.getSenderComponentID())));
        }
        if (StringUtils.isNotBlank(headerPart(header.getInterfaceName()))) {
            MessageInterface messageInterface = dataObjectFactory.createMessageInterface();
            messageInterface.setName(dataObjectFactory.createMessageInterfaceName(headerPart(header.getInterfaceName())));
            // The namespace is passed as headerPart returns it, which is null for a blank or
            // wildcard namespace even when the name is set.
            messageInterface.setNamespace(dataObjectFactory.createMessageInterfaceNamespace(headerPart(header.getInterfaceNamespace())));
            filter.setInterface(objectFactory.createAdapterFilterInterface(messageInterface));
        }
        return filter;
    }

    private MessageParty buildParty(String name) {
        MessageParty messageParty = dataObjectFactory.createMessageParty();
        messageParty.setName(dataObjectFactory.createMessagePartyName(name));
        return messageParty;
    }

    /**
     * A header part, null when missing, blank or the wildcard.
     */
    private static String headerPart(String headerPart) {
        // For example, '*' and '  ' both give null, while any other text is returned unchanged.
        if (StringUtils.isBlank(headerPart) || WILDCARD.equals(headerPart)) {
            return null;
        }
        return headerPart;
    }

    private static XMLGregorianCalendar toXmlGregorianCalendar(Date date) {
        // The calendar takes the JVM's default time zone, and that offset is carried into the XML
        // value.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(calendar);
    }

    /**
     * Links every message to the message named by its parent id; messages whose parent is not in
     * the list are the roots.
     */
    private static List<AdapterFrameworkDataWrapper> buildMessageTrees(List<AdapterFrameworkData> messages) {
        // LinkedHashMap keeps the monitor's order. Messages without an id are dropped, and for a
        // repeated id only the first message is kept.
        Map<String, AdapterFrameworkDataWrapper> wrappersByMessageId = new LinkedHashMap<>();
        for (AdapterFrameworkData message : messages) {
            String messageId = message.getMessageID() != null ? message.getMessageID().getValue() : null;
            if (messageId != null && !wrappersByMessageId.containsKey(messageId)) {
                AdapterFrameworkDataWrapper wrapper = new AdapterFrameworkDataWrapper();
                wrapper.setAdapterFrameworkData(message);
                wrappersByMessageId.put(messageId, wrapper);
            }
        }
        List<AdapterFrameworkDataWrapper> roots = new ArrayList<>();
        for (AdapterFrameworkDataWrapper wrapper : wrappersByMessageId.values()) {
            AdapterFrameworkData message = wrapper.getAdapterFrameworkData();
            String parentId = message.getParentID() != null ? message.getParentID().getValue() : null;
            // A blank parent id, or one naming a message that is not in the list (for example
            // parent P with no message P fetched), makes the message a root.
            AdapterFrameworkDataWrapper parent = StringUtils.isNotBlank(parentId) ? wrappersByMessageId.get(parentId) : null;
            // A message that names itself as parent stays a root instead of being linked to
            // itself.
            if (parent != null && parent != wrapper) {
                wrapper.setParent(parent);
                parent.getChildren().add(wrapper);
            } else {
                roots.add(wrapper);
            }
        }
        return roots;
    }

    /**
     * Async-sync bridge objects give bridge groups, synchronous (best effort) root messages sync
     * groups and the rest async groups.
     */
    private static PiMessageGroup buildMessageGroup(AdapterFrameworkIrtData rootAfd,
                                                    MessagePollingResult rootResult,
                                                    List<MessagePollingResult> childResults,
                                                    boolean asyncSyncBridge) {
        // The bridge check comes before the quality of service check. A bridge group puts the
        // children into the parent scenario's outbound results.
        if (asyncSyncBridge) {
            return AsyncSyncBridgePiMessageGroup.builder()
                .rootAfd(rootAfd)
                .inboundMessagePollingResult(rootResult)
                .parentScenarioOutboundMessagePollingResults(childResults)
                .build();
        }
        // A best effort root keeps only the last entry of childResults as its final outbound
        // result, so children [A, B, C] give C; with no children it is null.
        if (BEST_EFFORT_QUALITY_OF_SERVICE.equals(rootAfd.getQualityOfService())) {
            return SyncPiMessageGroup.builder()
                .rootAfd(rootAfd)
                .inboundMessagePollingResult(rootResult)
                .finalOutboundMessagePollingResult(childResults.isEmpty() ? null : childResults.get(childResults.size() - 1))
                .build();
        }
        // Any other quality of service, including null, gives an async group that holds all child
        // results as outbound results.
        return AsyncPiMessageGroup.builder()
            .rootAfd(rootAfd)
            .inboundMessagePollingResult(rootResult)
            .outboundMessagePollingResults(childResults)
            .build();
    }

    private boolean isAlreadyProcessed(String rootMessageId, String organizationId) {
        // A root without an id counts as not processed, and no search is run.
        if (rootMessageId == null) {
            return false;
        }
        MessageSearchCriteria searchCriteria = new MessageSearchCriteria(organizationId);
        searchCriteria.setExternalId(rootMessageId);
        // Any match counts; the number of matches does not matter.
        return !messageSearchService.searchByCriteria(searchCriteria).isEmpty();
    }
}
