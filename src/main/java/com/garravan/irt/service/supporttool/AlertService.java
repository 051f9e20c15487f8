/*
 * Serves support-tool alerts one organization at a time: lookups and changes go through DAOs
 * scoped by organization id and throw ApplicationException when an alert or attachment is not
 * found. Listing sorts alerts newest first, pages them in memory and fills in their rules through
 * initRulesForAlerts, which the manual notification path also uses with external integrations
 * loaded. Attachment edits go through replacePayload, which stores the new bytes compressed and
 * persists them. The retention methods pick alert ids by age, count or total attachment size and
 * delete them in chunks, removing links and blob entries before the alert rows.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.dto.request.AlertsSearchRequest;
import com.garravan.irt.common.dto.request.UpdateAttachmentRequest;
import com.garravan.irt.common.dto.response.AlertsSearchResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.AlertAttachment;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.RuleDao;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.dao.service.RuleSearchService;
import com.garravan.irt.monitoring.alert.handler.ExternalIntegrationProcessor;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Alerts of the support tool: search, status and attachment changes, manual notifications and the
 * retention clean-up (age, count and attachment size limits).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AlertService {

    /**
     * Upper bound on ids per delete call; lists are split with ListUtils.partition, so 1200 ids
     * become calls of 500, 500 and 200.
     */
    private static final int DELETE_CHUNK_SIZE = 500;
    /**
     * Converts the megabyte limit of the attachment clean-up to bytes; the long operand keeps the
     * product in long arithmetic, so 4096 MB gives 4294967296 without int overflow.
     */
    private static final long BYTES_IN_MEGABYTE = 1024L * 1024L;

    private final AlertDao alertDao;
    private final RuleDao ruleDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AlertSearchService alertSearchService;
    private final RuleSearchService ruleSearchService;
    private final ExternalIntegrationProcessor externalIntegrationProcessor;

    /**
     * Sets the rule (and, when asked, the rule's external integrations with real credentials) on
     * every alert.
     */
    public void initRulesForAlerts(List<Alert> alerts, String organizationId, boolean initExternalIntegrations, boolean batchMode) {
        // Rule ids are gathered de-duplicated with nulls dropped; when no alert has a rule id the
        // early return leaves every alert's rule as it was.
        List<String> ruleIds = alerts.stream().map(Alert::getRuleId).filter(Objects::nonNull).distinct().toList();
        if (ruleIds.isEmpty()) {
            return;
        }
        RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(organizationId);
        ruleSearchCriteria.setRuleIds(ruleIds);
        // Loads all needed rules in one search; if the search returns the same id twice the first
        // rule is kept. Alerts whose rule id is not among the results get a null rule in the loop
        // below.
        Map<String, Rule> rulesById = ruleDao.searchByCriteriaWithoutTestXml(ruleSearchCriteria, batchMode).stream()
            .collect(Collectors.toMap(Rule::getId, Function.identity(), (first, second) -> first));
        if (initExternalIntegrations) {
            for (Rule rule : rulesById.values()) {
                // Done once per distinct rule, not per alert, so alerts sharing a rule share the
                // same initialized object.
                ruleSearchService.initExternalIntegrations(rule, false, batchMode);
            }
        }
        for (Alert alert : alerts) {
            alert.setRule(rulesById.get(alert.getRuleId()));
        }
    }

    @Transactional
    public void updateAlert(Alert alert, String organizationId) {
        // Only the status and, when given, the notifications status are copied onto the stored
        // alert; any other field of the passed alert is ignored.
        Alert existingAlert = getExistingAlert(alert.getId(), organizationId);
        existingAlert.setStatus(alert.getStatus());
        if (alert.getNotificationsStatus() != null) {
            existingAlert.setNotificationsStatus(alert.getNotificationsStatus());
        }
        alertDao.update(existingAlert, false);
    }

    public AlertsSearchResult getAlertsByFilter(AlertsSearchRequest request, Consumer consumer, String organizationId) {
        AlertSearchCriteria criteria = AlertSearchCriteria.builder(organizationId)
            .consumerId(consumer.getId())
            .status(request.getStatus())
            .alertTypes(request.getAlertTypes())
            .build();
        // Copied into a mutable list because it is sorted in place.
        List<Alert> alerts = new ArrayList<>(alertSearchService.searchAlerts(criteria, false));
        // Newest alert time first; alerts without a time go to the end.
        alerts.sort(Comparator.comparing(Alert::getAlertTime, Comparator.nullsLast(Comparator.reverseOrder())));
        // The skip count is clamped to 0..size and a page size of zero or less returns everything
        // after the skip. Example: 25 alerts, skip 20, page 10 gives from 20 and to 25; skip 40
        // gives from 25 and an empty page.
        int from = Math.min(Math.max(request.getCountOfSkippedObjects(), 0), alerts.size());
        int to = request.getCountOfObjectsOnPage() > 0 ? Math.min(from + request.getCountOfObjectsOnPage(), alerts.size()) : alerts.size();
        // Only the page gets its rules, while the result carries the full match count so the
        // caller can page.
        List<Alert> page = new ArrayList<>(alerts.subList(from, to));
        initRulesForAlerts(page, organizationId, false, false);
        return new AlertsSearchResult(alerts.size(), page);
    }

    /**
     * Replaces the text payload of an attachment of the alert.
     *
     * @return false when the payload did not change
     */
    @Transactional
    public boolean updateAttachment(String alertId, UpdateAttachmentRequest request, String organizationId) {
        // Called only for its not-found check, so the alert must exist in the organization.
        getExistingAlert(alertId, organizationId);
        List<String> attachmentIds = alertDao.getAttachmentIdsByAlertId(alertId, false);
        // The attachment must be linked to this alert; a null id list counts as no attachments.
        if (attachmentIds == null || !attachmentIds.contains(request.getAttachmentId())) {
            throw new ApplicationException(String.format("Alert %s doesn't have attachment %s", alertId, request.getAttachmentId()));
        }
        BlobStoreEntry blobStoreEntry = getAttachment(request.getAttachmentId(), organizationId);
        // The text is encoded with the entry's own charset so the comparison with the stored bytes
        // is byte for byte; a null payload becomes an empty array.
        byte[] newPayload = request.getPayload() == null ? new byte[0] : request.getPayload().getBytes(Charset.forName(blobStoreEntry.getEncoding()));
        // An unchanged payload returns false without writing anything.
        if (Arrays.equals(newPayload, blobStoreEntry.getDecompressedPayload())) {
            return false;
        }
        replacePayload(blobStoreEntry, newPayload);
        return true;
    }

    @Transactional
    public AlertAttachment uploadAttachmentPayload(byte[] payload, String oldAttachmentId, String organizationId) {
        // Looked up by id and organization only; no alert link is consulted here.
        BlobStoreEntry blobStoreEntry = getAttachment(oldAttachmentId, organizationId);
        replacePayload(blobStoreEntry, payload);
        // The preview is built after the new payload is in place, so it reflects the uploaded
        // bytes.
        blobStoreEntry.strigifyAndTruncatePayload();
        AlertAttachment alertAttachment = new AlertAttachment();
        alertAttachment.setPayloadId(blobStoreEntry.getId());
        alertAttachment.setStringifiedPayload(blobStoreEntry.getStringifiedPayload());
        // Truncation is judged on the byte length of the upload against
        // MAX_STRINGIFIED_PAYLOAD_LENGTH.
        alertAttachment.setTruncated(payload.length > BlobStoreEntry.MAX_STRINGIFIED_PAYLOAD_LENGTH);
        return alertAttachment;
    }

    @Transactional
    public void updateAlertsStatus(List<String> alertIds, AlertStatus alertStatus, String organizationId) {
        // Checked before the loop so nothing is updated when the status is missing.
        if (alertStatus == null) {
            throw new ApplicationException("Alert status must be set");
        }
        // Alerts are loaded and updated one by one; the first unknown id throws and stops the
        // loop.
        for (String alertId : alertIds) {
            Alert alert = getExistingAlert(alertId, organizationId);
            alert.setStatus(alertStatus);
            alertDao.update(alert, false);
        }
    }

    /**
     * Not transactional, and each alert is notified before the next one is looked up, so when a
     * later alert fails the earlier ones have already been sent.
     */
    public void sendNotificationsManually(List<String> alertIds, String organizationId) {
        for (String alertId : alertIds) {
            Alert alert = alertSearchService.getAlertById(alertId, organizationId, false);
            if (alert == null) {
                throw new ApplicationException(String.format("Cannot find alert with id %s", alertId));
            }
            // Rules are loaded with their external integrations for the processor; a deleted rule
            // leaves the alert's rule null and is rejected below.
            initRulesForAlerts(List.of(alert), organizationId, true, false);
            if (alert.getRule() == null) {
                throw new ApplicationException(String.format("Rule of alert %s no longer exists", alertId));
            }
            try {
                externalIntegrationProcessor.processExternalIntegrationsWithSendNotificationsManuallyFlag(alert, true);
            } catch (ApplicationException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new ApplicationException(String.format("Notifications of alert %s could not be sent: %s", alertId, ex.getMessage()), ex);
            }
        }
    }

    /**
     * @return the number of removed alerts
     */
    @Transactional
    public int removeAlertsOlderThan(Date boundDate, String organizationId) {
        List<String> alertIds = alertDao.selectAlertIdsWhichAreOlderThanDate(boundDate, organizationId);
        removeAlerts(alertIds, false);
        // Returns the number of ids selected, all of which removeAlerts deletes.
        return alertIds.size();
    }

    @Transactional
    public void removeAlertsAccordingToMaxCount(int maxAlertsCount, String organizationId, boolean batchMode) {
        int countOfAlerts = alertDao.getCountOfAllAlerts(batchMode, organizationId);
        // At or below the limit nothing is deleted. Example: 1200 alerts with a maximum of 1000
        // asks for the 200 oldest ids.
        if (countOfAlerts <= maxAlertsCount) {
            return;
        }
        List<String> alertIds = alertDao.getOldestAlertIdsWithLimit(countOfAlerts - maxAlertsCount, organizationId, batchMode);
        removeAlerts(alertIds, batchMode);
        log.info("{} oldest alerts were removed to keep at most {} alerts, organization: {}", alertIds.size(), maxAlertsCount, organizationId);
    }

    /**
     * Keeps the attachments of the newest alerts up to the total size (in megabytes) and removes
     * the attachments of all older alerts; the alerts themselves stay.
     */
    @Transactional
    public void removeAttachmentsFromAlertsAccordingToMaxTotalAttachmentSize(int maxTotalAttachmentSizeMb, String organizationId, boolean batchMode) {
        long maxTotalBytes = maxTotalAttachmentSizeMb * BYTES_IN_MEGABYTE;
        // All alerts of the organization are loaded and sorted newest first, so the size budget
        // goes to the most recent alerts.
        List<Alert> alerts = new ArrayList<>(alertDao.searchByCriteria(new AlertSearchCriteria(organizationId), batchMode));
        alerts.sort(Comparator.comparing(Alert::getAlertTime, Comparator.nullsLast(Comparator.reverseOrder())));
        long totalBytes = 0;
        List<String> alertIdsToStrip = new ArrayList<>();
        List<String> attachmentIdsToRemove = new ArrayList<>();
        // Walks alerts with a running total; alerts without attachments are skipped and cost
        // nothing. Once the total exceeds the limit, every later alert is stripped without reading
        // its blob sizes. The alert that pushes the total over is stripped too. Example with a 10
        // MB limit and alerts of 6, 5 and 1 MB, newest first: 6 is kept, 11 exceeds so the 5 MB
        // alert is stripped, and the 1 MB alert is stripped as well.
        for (Alert alert : alerts) {
            List<String> attachmentIds = alertDao.getAttachmentIdsByAlertId(alert.getId(), batchMode);
            if (CollectionUtils.isEmpty(attachmentIds)) {
                continue;
            }
            if (totalBytes > maxTotalBytes) {
                alertIdsToStrip.add(alert.getId());
                attachmentIdsToRemove.addAll(attachmentIds);
                continue;
            }
            long alertBytes = 0;
            for (String attachmentId : attachmentIds) {
                BlobStoreEntry entry = blobStoreEntryDao.getById(attachmentId, batchMode);
                // A missing blob entry counts as zero bytes.
                alertBytes += entry != null ? entry.getPayloadSize() : 0;
            }
            totalBytes += alertBytes;
            if (totalBytes > maxTotalBytes) {
                alertIdsToStrip.add(alert.getId());
                attachmentIdsToRemove.addAll(attachmentIds);
            }
        }
        // Alert-to-attachment links go first, then the blob entries, each in chunks of
        // DELETE_CHUNK_SIZE; the alert rows themselves stay.
        for (List<String> chunk : ListUtils.partition(alertIdsToStrip, DELETE_CHUNK_SIZE)) {
            alertDao.deleteAttachmentsByAlertIds(chunk, batchMode);
        }
        for (List<String> chunk : ListUtils.partition(attachmentIdsToRemove, DELETE_CHUNK_SIZE)) {
            blobStoreEntryDao.deleteByIds(chunk, batchMode);
        }
        if (!alertIdsToStrip.isEmpty()) {
            log.info("Attachments of {} alerts were removed to keep at most {} MB of attachments, organization: {}",
                alertIdsToStrip.size(), maxTotalAttachmentSizeMb, organizationId);
        }
    }

    /**
     * For each chunk the attachment ids are read before the link rows are deleted, since they are
     * found through those links; ticket links, attachment links and blob entries are removed
     * before the alert rows.
     */
    private void removeAlerts(List<String> alertIds, boolean batchMode) {
        for (List<String> chunk : ListUtils.partition(alertIds, DELETE_CHUNK_SIZE)) {
            List<String> attachmentIds = alertDao.getAttachmentIdsByAlertIds(chunk, batchMode);
            alertDao.deleteLinksOnTicketsByAlertIds(chunk, batchMode);
            alertDao.deleteAttachmentsByAlertIds(chunk, batchMode);
            if (CollectionUtils.isNotEmpty(attachmentIds)) {
                // Skipped when the chunk has no attachments, so no blob delete runs with an empty
                // id list.
                blobStoreEntryDao.deleteByIds(attachmentIds, batchMode);
            }
            alertDao.deleteByIds(chunk, batchMode);
        }
    }

    /**
     * Shared not-found check for the public methods; the lookup is scoped by organization, so an
     * alert id of another organization is treated as missing.
     */
    private Alert getExistingAlert(String alertId, String organizationId) {
        Alert alert = alertDao.getByIdAndOrganizationId(alertId, organizationId);
        if (alert == null) {
            throw new ApplicationException(String.format("Cannot find alert with id %s", alertId));
        }
        return alert;
    }

    private BlobStoreEntry getAttachment(String attachmentId, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(attachmentId, organizationId, false);
        if (blobStoreEntry == null) {
            throw new ApplicationException(String.format("Cannot find attachment with id %s", attachmentId));
        }
        return blobStoreEntry;
    }

    /**
     * Stores the raw bytes and clears the compressed flag before compressing, since callers always
     * pass uncompressed bytes; the entry is then persisted.
     */
    private void replacePayload(BlobStoreEntry blobStoreEntry, byte[] payload) {
        blobStoreEntry.setPayload(payload);
        blobStoreEntry.setCompressed(false);
        blobStoreEntry.compressSuppressingIOException();
        blobStoreEntryDao.update(blobStoreEntry, false);
    }
}
