/*
 * Defers notifications for CPI message alerts in retry state when their rule asks not to notify
 * immediately. The first method decides whether an alert should be deferred. The grouping method
 * loads a consumer's waiting retry alerts, keeps those whose rule enables deferral, and splits
 * them into groups by message id. Each group is then checked against the latest message processing
 * log run. If the message left retry, the group is marked handled and nothing is returned. If it
 * is still in retry past the rule's period, the newest alert is returned for external integration
 * and the group is marked handled. Otherwise all alerts stay waiting.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.dao.service.RuleSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class AlertsWithRetryStatusProcessingService {

    private final RequestContextCreationService requestContextCreationService;
    private final AlertSearchService alertSearchService;
    private final RuleSearchService ruleSearchService;
    private final AlertDao alertDao;
    private final MessageProcessingLogClient messageProcessingLogClient;

    /**
     * True only when all three hold: the rule enables deferral, the alert is WAITING, and it is a
     * CPI message alert with retry status.
     */
    public boolean isAlertWithRetryStatusShouldBeHandledLater(@Body Alert alert) {
        log.debug("#isAlertWithRetryStatusShouldBeHandledLater: alert = {}", alert);

        return alert.getRule().isDoNotSendNotificationsForMessagesWithRetryStatusImmediately()
                && AlertStatus.WAITING.equals(alert.getStatus())
                && alert.isCpiMessageAlertWithRetryStatus();
    }

    public List<AlertsWithSameMessageId> groupWaitingAlertsWithSameMessageId(@Header("consumer") Consumer consumer) {
        log.debug("#groupWaitingAlertsWithSameMessageId: consumer = {}", consumer);

        boolean batchMode = false;
        List<Alert> alerts = getWaitingAlertsWithRetryStatus(consumer, batchMode);
        // Groups alerts by rule, keeping duplicates. A null rule or a rule without deferral
        // contributes no groups.
        Map<Rule, List<Alert>> ruleToAlerts = Utils.buildMultiValueMapFromListPreservingDuplicates(alerts, Alert::getRule, Function.identity());
        List<AlertsWithSameMessageId> alertsWithSameMessageIdList = new ArrayList<>();
        for (Map.Entry<Rule, List<Alert>> ruleToAlertsEntry : ruleToAlerts.entrySet()) {
            Rule rule = ruleToAlertsEntry.getKey();
            if (rule != null && rule.isDoNotSendNotificationsForMessagesWithRetryStatusImmediately()) {
                // Runs once per rule key, before that rule's alerts are grouped and returned.
                ruleSearchService.initExternalIntegrations(rule, false, false);
                // The cast holds because the search only asks for CPI_MESSAGE_ALERT alerts. For
                // example, alerts A1 and A2 for message M1 and A3 for M2 give two groups: M1 with
                // [A1, A2] and M2 with [A3].
                Map<String, List<Alert>> messageIdToAlerts = Utils.buildMultiValueMapFromListPreservingDuplicates(
                        ruleToAlertsEntry.getValue(),
                        alert -> ((CpiAlertMetadata) alert.getAlertMetadata()).getMessageMetadata().getMessageId(),
                        Function.identity()
                );
                for (Map.Entry<String, List<Alert>> entry : messageIdToAlerts.entrySet()) {
                    alertsWithSameMessageIdList.add(
                            new AlertsWithSameMessageId(entry.getKey(), entry.getValue())
                    );
                }
            }
        }
        return alertsWithSameMessageIdList;
    }

    /**
     * Transactional so that the status updates for one group commit together.
     */
    @Transactional
    public List<Alert> collectAlertsWithRetryStatusForWhichExternalIntegrationShouldBeDone(
            @Body AlertsWithSameMessageId alertsWithSameMessageId,
            @Header("consumer") Consumer consumer
    ) {
        String messageId = alertsWithSameMessageId.messageId();
        List<Alert> alerts = alertsWithSameMessageId.alerts();
        log.debug("collectAlertsWithRetryStatusForWhichExternalIntegrationShouldBeDone: messageId = {}, alerts size: {}",
                messageId, CollectionUtils.size(alerts));

        // Picks the alert with the latest alert time. The get() needs a non-empty list, and groups
        // built above always hold at least one alert.
        Alert latestAlert = alerts.stream()
                .max(Comparator.comparing(Alert::getAlertTime))
                .get();

        RequestContext requestContext = requestContextCreationService.createRequestContext(consumer.getAgent());
        List<MessageProcessingLogRun> messageProcessingLogRunList = messageProcessingLogClient.getRunsMetadata(requestContext, messageId);
        // Element 0 is treated as the latest run of the message.
        MessageProcessingLogRun latestMessageProcessingLogRun = messageProcessingLogRunList.get(0);
        List<Alert> alertsForWhichExternalIntegrationShouldBeDone = new ArrayList<>();
        boolean markAlertAsHandled = false;
        if ("RETRY".equals(latestMessageProcessingLogRun.getOverallState())) {
            // a message still in retry is only reported once the configured period since the run start has passed
            Date currentDate = new Date();
            // Worked example: a run start of 10:00 and a period of 30 minutes give 10:30. At 10:31
            // the latest alert is returned and the group is marked handled. At 10:20 nothing is
            // returned and the alerts stay WAITING for a later pass.
            Date date = DateUtils.addMinutes(
                    latestMessageProcessingLogRun.getRunStart(),
                    latestAlert.getRule().getPeriodAfterWhichMessageWithRetryStatusIsConsideredHandled()
            );
            if (currentDate.after(date)) {
                alertsForWhichExternalIntegrationShouldBeDone.add(latestAlert);
                markAlertAsHandled = true;
            }
        } else {
            // Any state other than RETRY means the message is settled, so the alerts are closed
            // without returning any for notification.
            markAlertAsHandled = true;
        }
        if (markAlertAsHandled) {
            // Every alert in the group is marked handled, not only the one returned, so none of
            // them is picked up again as WAITING.
            for (Alert alert : alerts) {
                alert.setStatus(AlertStatus.HANDLED);
                alertDao.update(alert, false);
            }
        }
        return alertsForWhichExternalIntegrationShouldBeDone;
    }

    /**
     * Searches by organization, consumer, WAITING status and CPI message type, then keeps only
     * alerts in retry status.
     */
    private List<Alert> getWaitingAlertsWithRetryStatus(Consumer consumer, boolean batchMode) {
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(consumer.getOrganizationId());
        alertSearchCriteria.setConsumerId(consumer.getId());
        alertSearchCriteria.setStatus(AlertStatus.WAITING);
        alertSearchCriteria.setAlertTypes(Collections.singletonList(AlertType.CPI_MESSAGE_ALERT));
        return alertSearchService.searchAlerts(alertSearchCriteria, batchMode)
                .stream()
                .filter(Alert::isCpiMessageAlertWithRetryStatus)
                .toList();
    }

    /**
     * Pairs one message id with all waiting alerts for it. It is passed as the body to the
     * collecting method.
     */
    public record AlertsWithSameMessageId(String messageId, List<Alert> alerts) {
    }
}
