/*
 * Assigns a notification status to each of a consumer's alerts whose status is still NOT_DEFINED,
 * muting alerts that repeat the same error within the rule's mute period. The alerts are loaded
 * oldest first with their rules and grouped by error hash. For each group, the latest stored alert
 * with notifications in the look-back window is found, and then each alert in the group is
 * compared with the current reference. Every alert is then serialized and updated in batch mode
 * and returned.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.NotificationsStatus;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.service.supporttool.AlertService;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class NotificationStatusProcessingService {

    private final AlertDao alertDao;
    private final AlertService alertService;
    private final AlertSearchService alertSearchService;

    @Transactional
    public List<Alert> determineNotificationStatus(@Header("consumer") Consumer consumer) {
        log.debug("#determineNotificationStatus: consumer={}", consumer);
        boolean batchMode = true;
        List<Alert> alerts = getSortedAlertsWithNotDefinedNotificationStatus(consumer, batchMode);
        Map<String, List<Alert>> alertErrorHashToSimilarAlerts = Utils.buildMultiValueMapFromListPreservingDuplicates(alerts, Alert::getErrorHash, Function.identity());

        for (Map.Entry<String, List<Alert>> entry : alertErrorHashToSimilarAlerts.entrySet()) {
            String errorHash = entry.getKey();
            List<Alert> similarAlerts = entry.getValue();
            Alert firstAlert = similarAlerts.get(0);
            // The look-back starts one mute period before the first alert of the group, using that
            // alert's rule. Example: an alert at 10:30 with a 60-minute period searches from 9:30.
            Alert latestSimilarAlertThatHasNotifications = alertDao.getTheLatestSimilarAlertThatHasNotifications(
                firstAlert.getRuleId(),
                errorHash,
                DateUtils.addMinutes(
                    firstAlert.getAlertTime(),
                    -firstAlert.getRule().getMuteSimilarNotificationsPeriod()
                ),
                consumer.getOrganizationId(),
                true
            );
            for (Alert currentAlert : similarAlerts) {
                determineNotificationStatusForAlert(currentAlert, latestSimilarAlertThatHasNotifications);
                // Only an alert that is notified, or will be, moves the reference forward, so
                // muted alerts never extend the window. Example: with a 60-minute period and a
                // reference at 10:00, an alert at 10:30 is muted and one at 11:10 will be sent.
                if (NotificationsStatus.areNotificationsSentOrPlanned(currentAlert.getNotificationsStatus())) {
                    latestSimilarAlertThatHasNotifications = currentAlert;
                }
            }
        }
        for (Alert alert : alerts) {
            alert.serializeAdditionalData();
            alertDao.update(alert, true);
        }
        return alerts;
    }

    private List<Alert> getSortedAlertsWithNotDefinedNotificationStatus(Consumer consumer, boolean batchMode) {
        List<Alert> alerts = alertSearchService.searchAlerts(
                AlertSearchCriteria.builder(consumer.getOrganizationId())
                    .consumerId(consumer.getId())
                    .notificationsStatus(NotificationsStatus.NOT_DEFINED)
                    .build(),
                batchMode
            )
            .stream()
            .sorted(Comparator.comparing(Alert::getAlertTime))
            .toList();
        // The rules are attached here because the look-back and the status decisions read each
        // alert's rule.
        alertService.initRulesForAlerts(alerts, consumer.getOrganizationId(), true, batchMode);
        return alerts;
    }

    /**
     * A muted alert takes the reference alert's group id and records that alert's id. With no
     * reference, a CPI message alert with retry status is not notified if its rule asks to hold
     * such alerts; every other alert will be sent.
     */
    private void determineNotificationStatusForAlert(Alert currentAlert, Alert latestSimilarAlert) {
        if (latestSimilarAlert != null) {
            Date muteDate = DateUtils.addMinutes(latestSimilarAlert.getAlertTime(), currentAlert.getRule().getMuteSimilarNotificationsPeriod());
            if (currentAlert.getAlertTime().before(muteDate)) {
                currentAlert.getDeserializedAdditionalData().setAlertIdForWhichNotificationsWereAlreadySent(latestSimilarAlert.getId());
                currentAlert.setGroupId(latestSimilarAlert.getGroupId());
                currentAlert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_SHOULD_NOT_BE_SENT);
            } else {
                currentAlert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT);
            }
        } else {
            currentAlert.setNotificationsStatus(
                currentAlert.getRule().isDoNotSendNotificationsForMessagesWithRetryStatusImmediately()
                && currentAlert.isCpiMessageAlertWithRetryStatus()
                    ? NotificationsStatus.NOTIFICATIONS_WERE_NOT_SENT
                    : NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT
            );
        }
    }
}
