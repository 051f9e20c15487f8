/*
 * Manages the alert consumers of an organization and polls their alert sources. Create, update and
 * delete check the name, the agent, its platform, duplicate names per agent and the licence's
 * count of monitored systems; delete removes the consumer's rules before the consumer.
 * checkAndPollAlertsByConsumer picks a poller by the agent's platform. pollCpiAlerts asks for
 * failed or escalated message logs newer than the last stored CPI alert, and pollProAlerts reads
 * alerts through the alert retrieve client and flattens their JSON payload. registerAlerts then
 * stores each polled alert under the first rule it matches in step order, with its metadata, and
 * sends the due notifications on a virtual thread.
 */
package com.garravan.irt.service.supporttool;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.criteria.common.DateCriteria;
import com.garravan.integration.cpi.entity.criteria.common.DateOperator;
import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Status;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.request.CreateConsumerRequest;
import com.garravan.irt.common.dto.request.UpdateConsumerRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.NotificationsStatus;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.ProAlertMetadataDao;
import com.garravan.irt.dao.service.RuleSearchService;
import com.garravan.irt.monitoring.alert.handler.ExternalIntegrationProcessor;
import com.garravan.irt.monitoring.alert.handler.NotificationStatusProcessingService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.supporttool.integration.pi.AlertRetrieveClient;
import com.garravan.irt.service.supporttool.integration.pi.alerting.SingleAlertsInformationType;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.DigestUtils;

/**
 * Alert consumers (one per monitored agent and alert source) and the polling of their alerts: new
 * failed CPI messages (MPL API) or the PI alerts of the PI alert consumer (AlertRetrieveAPI) are
 * turned into alerts of the first matching rule (by step number), their notification status is
 * decided, and notifications are sent in the background.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ConsumerService {

    /**
     * Shared by readPayload both to parse alert payloads and to build the empty object node used
     * in their place.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Page size of the single page (offset 0) requested per CPI poll; matching logs beyond it are
     * not fetched by that poll.
     */
    private static final int MAX_POLLED_MESSAGES = 1000;
    /**
     * Used only when the consumer has no stored CPI alert yet: a first poll at 12:00 asks for logs
     * that ended after 12:00 the day before.
     */
    private static final int FIRST_POLLING_LOOKBACK_HOURS = 24;

    private final ConsumerDao consumerDao;
    private final AgentDao agentDao;
    private final AlertDao alertDao;
    private final CpiAlertMetadataDao cpiAlertMetadataDao;
    private final ProAlertMetadataDao proAlertMetadataDao;
    private final RuleService ruleService;
    private final RuleSearchService ruleSearchService;
    private final LicenseService licenseService;
    private final AlertRetrieveClient alertRetrieveClient;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final IntegrationRestClient integrationRestClient;
    private final RequestContextCreationService requestContextCreationService;
    private final NotificationStatusProcessingService notificationStatusProcessingService;
    private final AlertService alertService;
    private final ExternalIntegrationProcessor externalIntegrationProcessor;

    public List<Consumer> getAllWithAgentInfo(String organizationId) {
        List<Consumer> consumers = consumerDao.getByOrganizationId(organizationId);
        // Agents are loaded once and joined in memory rather than looked up per consumer; if two
        // agents share an id, the merge function keeps the first.
        Map<String, Agent> agentsById = agentDao.searchByCriteria(new com.garravan.irt.common.dto.criteria.AgentSearchCriteria(organizationId)).stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
        for (Consumer consumer : consumers) {
            Agent agent = agentsById.get(consumer.getAgentId());
            // Every attached agent passes through replacePasswordByStub before the list is
            // returned; a consumer whose agent id is not in the map gets null here.
            Agent.replacePasswordByStub(agent);
            consumer.setAgent(agent);
        }
        return consumers;
    }

    public List<Consumer> getByAgentSystemId(String agentSystemId, String organizationId) {
        // Throws ApplicationException for an unknown system id, so the filter below always has an
        // agent to compare with.
        Agent agent = getAgentBySystemId(agentSystemId, organizationId);
        return consumerDao.getByOrganizationId(organizationId).stream()
            .filter(consumer -> agent.getId().equals(consumer.getAgentId()))
            .toList();
    }

    public Consumer getByIdAndOrganizationId(String id, String organizationId) {
        return consumerDao.getByIdAndOrganizationId(id, organizationId);
    }

    @Transactional
    public Consumer createConsumer(CreateConsumerRequest request, String organizationId) {
        // Checks run in a fixed order: blank name, unknown agent, unsupported platform, duplicate
        // name, then licence. Nothing is written until all of them pass.
        if (StringUtils.isBlank(request.getConsumerName())) {
            throw new ApplicationException("Consumer name must not be empty");
        }
        Agent agent = getAgentBySystemId(request.getAgentSystemId(), organizationId);
        if (!Platform.getAvailablePlatformsForSupportTool().contains(agent.getPlatform())) {
            throw new ApplicationException(String.format("Alerts are not supported for %s agents", agent.getPlatform()));
        }
        List<Consumer> consumers = consumerDao.getByOrganizationId(organizationId);
        // Duplicates are per agent and ignore case: the trimmed request name "Orders " clashes
        // with a stored "orders" on the same agent, but not with one on another agent.
        if (consumers.stream().anyMatch(consumer -> agent.getId().equals(consumer.getAgentId())
            && request.getConsumerName().trim().equalsIgnoreCase(consumer.getName()))) {
            throw new ApplicationException(String.format("Consumer %s already exists for agent %s", request.getConsumerName(), agent.getSystemId()));
        }
        // Counts distinct monitored agents, so a consumer on an agent that is already monitored
        // does not raise the count. Example: consumers on agents A, A and B give {A, B}; a new one
        // on B keeps size 2, and a new one on C makes it 3.
        Set<String> monitoredAgentIds = consumers.stream().map(Consumer::getAgentId).collect(Collectors.toSet());
        monitoredAgentIds.add(agent.getId());
        // a new monitored system must fit the licence
        licenseService.validateNumberOfSystemsForMonitoring(monitoredAgentIds.size(), organizationId, true);

        Consumer consumer = new Consumer();
        consumer.setId(UUID.randomUUID().toString());
        consumer.setOrganizationId(organizationId);
        consumer.setAgentId(agent.getId());
        // Stored trimmed, so the duplicate check above compares trimmed names on both sides.
        consumer.setName(request.getConsumerName().trim());
        consumer.setDescription(request.getDescription());
        consumer.setActive(request.isActive());
        consumer.setCreationDate(new Date());
        consumerDao.insert(consumer);
        return consumer;
    }

    @Transactional
    public Consumer updateConsumer(UpdateConsumerRequest request, String organizationId) {
        // An unknown id fails before the name is checked. Only the name, description and active
        // flag change; the agent stays the same.
        Consumer consumer = getExistingConsumer(request.getId(), organizationId);
        if (StringUtils.isBlank(request.getConsumerName())) {
            throw new ApplicationException("Consumer name must not be empty");
        }
        consumer.setName(request.getConsumerName().trim());
        consumer.setDescription(request.getDescription());
        consumer.setActive(request.isActive());
        consumerDao.update(consumer);
        return consumer;
    }

    /**
     * Removes the consumer with its rules and their alerts.
     */
    @Transactional
    public void deleteById(String consumerId, String organizationId) {
        // Called only for its exception, so an unknown or foreign consumer id fails before
        // anything is deleted.
        getExistingConsumer(consumerId, organizationId);
        List<String> ruleIds = ruleSearchService.getRulesByConsumerId(consumerId, organizationId).stream().map(Rule::getId).toList();
        // The empty check keeps deleteByIds from being called with no ids.
        if (!ruleIds.isEmpty()) {
            ruleService.deleteByIds(ruleIds, organizationId);
        }
        consumerDao.deleteById(consumerId);
    }

    /**
     * Checks that the condition is a valid message processing log filter of the CPI tenant, by
     * running it (one result is enough). Throws with the tenant's answer when it is not.
     */
    public void testConsumerCondition(String condition, String runtimeLocationId, String agentId, String organizationId) {
        // The agent is found by its id here, not by its system id as in createConsumer.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        if (!Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException("Conditions can be tested only for CPI agents");
        }
        if (StringUtils.isBlank(condition)) {
            throw new ApplicationException("Condition must not be empty");
        }
        // Unlike polling, this request context is built for the given runtime location.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        try {
            // $top=1 keeps the answer small, since only success or failure matters and the body is
            // ignored. The condition is URL-encoded so the spaces and quotes of a filter
            // expression survive. Any exception, including an error answer from the tenant, is
            // rethrown with its message.
            integrationRestClient.getJson(requestContext, IntegrationApi.CPI_PUBLIC,
                "/MessageProcessingLogs?$top=1&$filter=" + IntegrationRestClient.encodeQueryParam(condition));
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Condition can't be applied: %s", ex.getMessage()), ex);
        }
    }

    /**
     * Polls the alert source of the consumer now.
     *
     * @return how many new failed messages / PI alerts were found
     */
    public int checkAndPollAlertsByConsumer(String consumerId, String organizationId) {
        // The licence end date is checked first, so an expired licence fails even for an unknown
        // consumer.
        licenseService.validateMonitoringLicenseEndDate(organizationId, true);
        Consumer consumer = getExistingConsumer(consumerId, organizationId);
        Agent agent = agentDao.getByIdAndOrganizationId(consumer.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent of consumer %s", consumer.getName()));
        }
        // Only CPI and PRO agents have pollers; any other platform is rejected before anything is
        // fetched.
        List<Alert> foundAlerts = switch (agent.getPlatform()) {
            case CPI -> pollCpiAlerts(consumer, agent);
            case PRO -> pollProAlerts(consumer, agent);
            default -> throw new ApplicationException(String.format("Alert polling is not supported for %s agents", agent.getPlatform()));
        };
        // The returned count is of polled alerts, not of stored ones: alerts that match no rule
        // are counted but never stored.
        if (!foundAlerts.isEmpty()) {
            registerAlerts(consumer, agent, foundAlerts);
        }
        return foundAlerts.size();
    }

    private List<Alert> pollCpiAlerts(Consumer consumer, Agent agent) {
        // The time of the newest stored CPI message alert of this consumer becomes the lower bound
        // of the log search.
        Date since = alertDao.getMaxAlertTimeByConsumerIdAndAlertType(consumer.getId(), AlertType.CPI_MESSAGE_ALERT, false);
        if (since == null) {
            since = DateUtils.addHours(new Date(), -FIRST_POLLING_LOOKBACK_HOURS);
        }
        Filter filter = new Filter();
        // Only failed and escalated messages become alerts.
        filter.setStatuses(Set.of(Status.FAILED, Status.ESCALATED));
        // Strictly greater than: the alert time is taken from LogEnd below, so the log behind the
        // newest stored alert has LogEnd equal to since and is not fetched again.
        filter.setLogEnd(new DateCriteria(since, DateOperator.GT));
        MessageProcessingLogSearchCriteria criteria = new MessageProcessingLogSearchCriteria(
            filter, new OrderBy("LogStart", false), PageConfig.create(MAX_POLLED_MESSAGES, 0));
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<Alert> alerts = new ArrayList<>();
        for (MessageProcessingLog mpl : messageProcessingLogClient.getMessageProcessingLogsByCriteria(requestContext, criteria).items()) {
            CpiAlertMetadata metadata = new CpiAlertMetadata();
            CpiAlertMetadata.ScenarioMetadata scenarioMetadata = new CpiAlertMetadata.ScenarioMetadata();
            scenarioMetadata.setIntegrationFlowName(mpl.getIntegrationFlowName());
            metadata.setScenarioMetadata(scenarioMetadata);
            CpiAlertMetadata.MessageMetadata messageMetadata = new CpiAlertMetadata.MessageMetadata();
            messageMetadata.setMessageId(mpl.getMessageGuid());
            messageMetadata.setStatus(mpl.getStatus());
            messageMetadata.setLogLevel(mpl.getLogLevel());
            messageMetadata.setLogStart(mpl.getLogStart());
            messageMetadata.setLogEnd(mpl.getLogEnd());
            metadata.setMessageMetadata(messageMetadata);
            // All failures of one iFlow with the same status share this hash: flow "X" with status
            // "FAILED" hashes "X|FAILED".
            metadata.setErrorHash(hash(mpl.getIntegrationFlowName(), mpl.getStatus()));
            // LogEnd is preferred, with LogStart as the fallback; if both are null, newAlert uses
            // the current time.
            Alert alert = newAlert(consumer, agent, AlertType.CPI_MESSAGE_ALERT, mpl.getLogEnd() != null ? mpl.getLogEnd() : mpl.getLogStart());
            alert.setErrorHash(metadata.getErrorHash());
            alert.setCpiAlertMetadata(metadata);
            alerts.add(alert);
        }
        return alerts;
    }

    private List<Alert> pollProAlerts(Consumer consumer, Agent agent) {
        List<Alert> alerts = new ArrayList<>();
        // The consumer's name is passed with the agent's connection properties to pick which
        // alerts to retrieve.
        for (SingleAlertsInformationType piAlert : alertRetrieveClient.getAlerts(ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent), consumer.getName())) {
            // A blank or unparsable payload becomes an empty object, so every text lookup below
            // returns null instead of failing.
            JsonNode payload = readPayload(piAlert.getAlertPayload());
            ProAlertMetadata metadata = new ProAlertMetadata();
            // The RuleId from the payload wins; the alert's own rule id is used only when that is
            // missing or blank.
            metadata.setPiRuleId(StringUtils.defaultIfBlank(text(payload, "RuleId"), piAlert.getAlertRuleID()));
            metadata.setErrorCategory(text(payload, "ErrCat"));
            metadata.setErrorCode(text(payload, "ErrCode"));
            metadata.setErrorLabel(text(payload, "ErrLabel"));
            metadata.setErrorMessage(text(payload, "ErrText"));
            // Kept to at most 255 characters, with abbreviate ending a cut text in "...".
            metadata.setSimplifiedErrorMessage(StringUtils.abbreviate(text(payload, "ErrText"), 255));
            // Null parts hash as empty text: scenario "S1", no ErrCode and text "timeout" hash
            // "S1||timeout".
            metadata.setErrorHash(hash(text(payload, "ScenarioId"), text(payload, "ErrCode"), text(payload, "ErrText")));
            ProAlertMetadata.ScenarioMetadata scenarioMetadata = new ProAlertMetadata.ScenarioMetadata();
            scenarioMetadata.setScenarioId(text(payload, "ScenarioId"));
            scenarioMetadata.setChannelParty(text(payload, "ChannelParty"));
            scenarioMetadata.setChannelService(text(payload, "ChannelService"));
            scenarioMetadata.setChannelName(text(payload, "Channel"));
            scenarioMetadata.setAdapterType(text(payload, "AdapterType"));
            scenarioMetadata.setAdapterNamespace(text(payload, "AdapterNamespace"));
            metadata.setScenarioMetadata(scenarioMetadata);
            // An alert is a scenario alert unless the payload has a non-blank MsgId; only then is
            // message metadata attached, always with the status "systemError".
            AlertType alertType = AlertType.PRO_SCENARIO_ALERT;
            if (StringUtils.isNotBlank(text(payload, "MsgId"))) {
                alertType = AlertType.PRO_MESSAGE_ALERT;
                ProAlertMetadata.MessageMetadata messageMetadata = new ProAlertMetadata.MessageMetadata();
                messageMetadata.setMessageId(text(payload, "MsgId"));
                messageMetadata.setReferenceId(text(payload, "RefToMsgId"));
                messageMetadata.setMonitoringUrl(text(payload, "MonitoringUrl"));
                messageMetadata.setFromParty(text(payload, "FromParty"));
                messageMetadata.setFromService(text(payload, "FromService"));
                messageMetadata.setToParty(text(payload, "ToParty"));
                messageMetadata.setToService(text(payload, "ToService"));
                messageMetadata.setInterfaceName(text(payload, "Interface"));
                messageMetadata.setInterfaceNamespace(text(payload, "Namespace"));
                messageMetadata.setStatus("systemError");
                metadata.setMessageMetadata(messageMetadata);
            }
            // A missing or unparsable Timestamp gives the current time rather than an error.
            Date alertTime = parseDate(text(payload, "Timestamp"));
            Alert alert = newAlert(consumer, agent, alertType, alertTime);
            alert.setErrorHash(metadata.getErrorHash());
            alert.setProAlertMetadata(metadata);
            alerts.add(alert);
        }
        return alerts;
    }

    /**
     * Stores the alerts that match a rule (the rule with the lowest step number wins), decides their
     * notification status and sends the due notifications in the background.
     */
    private void registerAlerts(Consumer consumer, Agent agent, List<Alert> foundAlerts) {
        // Copied so that sorting does not touch the list returned by the search service. Ascending
        // step numbers mean the lowest step is tried first; List.sort is stable, so rules with
        // equal steps keep their returned order.
        List<Rule> rules = new ArrayList<>(ruleSearchService.getRulesByConsumerId(consumer.getId(), consumer.getOrganizationId()));
        rules.sort(Comparator.comparingInt(Rule::getStepNum));
        int registered = 0;
        for (Alert alert : foundAlerts) {
            String alertXml;
            try {
                // Each alert is serialized to XML once and every rule is evaluated against that
                // text. If serialization fails, only that alert is skipped, and the skip is
                // logged.
                alertXml = AlertDto.fromAlert(alert).toXmlDoc(false);
            } catch (Exception ex) {
                log.warn("#registerAlerts: alert of consumer {} can't be serialized", consumer.getName(), ex);
                continue;
            }
            for (Rule rule : rules) {
                // The break below makes the first matching rule the only owner of the alert; an
                // alert that matches no rule is not stored at all.
                if (RuleEvaluator.matches(rule, alertXml)) {
                    alert.setRuleId(rule.getId());
                    // A rule without an initial status leaves the alert NEW.
                    alert.setStatus(rule.getInitialStatus() != null ? rule.getInitialStatus() : AlertStatus.NEW);
                    // The additional data, which holds the agent id set in newAlert, is put into
                    // its stored form before the insert.
                    alert.serializeAdditionalData();
                    alertDao.insert(alert, false);
                    // the alert row holds no metadata: CPI/PI message data lives in cpi_/pro_alert_metadata
                    if (alert.getCpiAlertMetadata() != null) {
                        // The metadata rows point to the alert by id, so they are written only
                        // after the alert itself.
                        alert.getCpiAlertMetadata().setAlertId(alert.getId());
                        cpiAlertMetadataDao.insertCpiAlertMetadataWithCustomHeaders(alert.getCpiAlertMetadata());
                    }
                    if (alert.getProAlertMetadata() != null) {
                        alert.getProAlertMetadata().setAlertId(alert.getId());
                        proAlertMetadataDao.insert(alert.getProAlertMetadata());
                    }
                    registered++;
                    break;
                }
            }
        }
        log.info("{} of {} polled alerts were registered for consumer {} of agent {}", registered, foundAlerts.size(), consumer.getName(), agent.getSystemId());
        // With nothing stored, notification status is not determined and no thread is started.
        if (registered == 0) {
            return;
        }
        // Notification status is decided per consumer rather than per polled alert; only the
        // alerts it returns marked NOTIFICATIONS_WILL_BE_SENT get notifications.
        List<Alert> alerts = notificationStatusProcessingService.determineNotificationStatus(consumer);
        List<Alert> alertsToNotify = alerts.stream()
            .filter(alert -> NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT.equals(alert.getNotificationsStatus()))
            .toList();
        if (alertsToNotify.isEmpty()) {
            return;
        }
        // Rules are attached to the alerts before the background thread starts, so the thread
        // finds them ready.
        alertService.initRulesForAlerts(alertsToNotify, consumer.getOrganizationId(), true, false);
        // The method returns without waiting for the thread. A failure on one alert is logged, and
        // the loop goes on with the next.
        Thread.ofVirtual().name("alert-notifications-" + consumer.getId()).start(() -> {
            for (Alert alert : alertsToNotify) {
                try {
                    externalIntegrationProcessor.processExternalIntegrations(alert);
                } catch (Exception ex) {
                    log.error("Notifications of alert {} could not be sent", alert.getId(), ex);
                }
            }
        });
    }

    /**
     * Each alert gets a fresh id and a fresh group id, so every polled alert starts in a group of
     * its own. Its only possible type is its own type, and its notification status stays
     * NOT_DEFINED until registerAlerts has it determined.
     */
    private static Alert newAlert(Consumer consumer, Agent agent, AlertType alertType, Date alertTime) {
        Alert alert = new Alert();
        alert.setId(UUID.randomUUID().toString());
        alert.setGroupId(UUID.randomUUID().toString());
        alert.setOrganizationId(consumer.getOrganizationId());
        alert.setConsumerId(consumer.getId());
        alert.setAgentSystemId(agent.getSystemId());
        alert.setAlertType(alertType);
        alert.setPossibleAlertTypes(List.of(alertType));
        alert.setAlertTime(alertTime != null ? alertTime : new Date());
        alert.setNotificationsStatus(NotificationsStatus.NOT_DEFINED);
        alert.getDeserializedAdditionalData().setAgentId(agent.getId());
        return alert;
    }

    private Agent getAgentBySystemId(String agentSystemId, String organizationId) {
        Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent %s", agentSystemId));
        }
        return agent;
    }

    /**
     * Used by update, delete and polling so that a missing or foreign id fails with the same
     * message.
     */
    private Consumer getExistingConsumer(String consumerId, String organizationId) {
        Consumer consumer = consumerDao.getByIdAndOrganizationId(consumerId, organizationId);
        if (consumer == null) {
            throw new ApplicationException(String.format("Cannot find consumer with id %s", consumerId));
        }
        return consumer;
    }

    private static JsonNode readPayload(String alertPayload) {
        try {
            return StringUtils.isBlank(alertPayload) ? OBJECT_MAPPER.createObjectNode() : OBJECT_MAPPER.readTree(alertPayload);
        } catch (Exception ex) {
            return OBJECT_MAPPER.createObjectNode();
        }
    }

    /**
     * A missing field or a JSON null gives null; any other node gives its asText value, so a
     * number such as 42 becomes "42".
     */
    private static String text(JsonNode payload, String field) {
        JsonNode node = payload.path(field);
        return node.isMissingNode() || node.isNull() ? null : node.asText();
    }

    /**
     * Instant.parse needs an ISO-8601 instant with an offset such as a trailing Z. A null or any
     * other form gives the current time.
     */
    private static Date parseDate(String timestamp) {
        try {
            return timestamp == null ? new Date() : Date.from(Instant.parse(timestamp));
        } catch (Exception ex) {
            return new Date();
        }
    }

    /**
     * Nulls become empty text, the parts are joined with "|", and the UTF-8 bytes are MD5-hashed
     * to 32 hex characters: hash("X", null) hashes "X|".
     */
    private static String hash(String... parts) {
        return DigestUtils.md5DigestAsHex(String.join("|", java.util.Arrays.stream(parts).map(StringUtils::defaultString).toList())
            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
