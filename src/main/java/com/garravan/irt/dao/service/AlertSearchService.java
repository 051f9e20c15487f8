/*
 * Reads alerts through AlertDao and completes them with metadata and attachments. searchAlerts and
 * getAlertById both pass their alerts to initAlertMetadata. That method splits them by alert type
 * into CPI, PRO and API Management groups and runs at most one metadata query per group.
 * getAlertById can also attach the alert's blob store entries with their payloads cleared.
 * getAlertAttachmentWithoutPayloadById then returns one such entry as text, after checking that it
 * belongs to the alert.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.ApiManagementAlertMetadataSearchCriteria;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.CpiAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertMetadata;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.dto.AlertAttachment;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.ApiManagementAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.ProAlertMetadataDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Read-side lookups of alerts. Alerts come back with the metadata of their platform (CPI or API
 * Management) filled in.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AlertSearchService {

    /**
     * Alerts whose type is in neither set and is not API_MGMT_ALERT get no metadata at all.
     */
    private static final Set<AlertType> CPI_ALERT_TYPES = EnumSet.of(AlertType.CPI_MESSAGE_ALERT, AlertType.CPI_SCENARIO_ALERT);
    private static final Set<AlertType> PRO_ALERT_TYPES = EnumSet.of(AlertType.PRO_MESSAGE_ALERT, AlertType.PRO_SCENARIO_ALERT);

    private final AlertDao alertDao;
    private final CpiAlertMetadataDao cpiAlertMetadataDao;
    private final ApiManagementAlertMetadataDao apiManagementAlertMetadataDao;
    private final ProAlertMetadataDao proAlertMetadataDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Returns the DAO's list itself, with metadata set on its elements; the criteria's
     * organization id scopes the metadata queries.
     */
    public List<Alert> searchAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        log.debug("#searchAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode): {}, {}", alertSearchCriteria, batchMode);
        List<Alert> alerts = alertDao.searchByCriteria(alertSearchCriteria, batchMode);
        initAlertMetadata(alerts, alertSearchCriteria.getOrganizationId(), batchMode);
        return alerts;
    }

    /**
     * Null when the organization has no alert with this id. With initAttachments the attachment
     * entries are set without their payloads (those are read one by one through
     * getAlertAttachmentWithoutPayloadById).
     */
    public Alert getAlertById(String alertId, String organizationId, boolean initAttachments) {
        log.debug("#getAlertById(String alertId, String organizationId, boolean initAttachments): {}, {}, {}", alertId, organizationId, initAttachments);
        // These single-alert lookups always run outside batch mode.
        boolean batchMode = false;
        // The organization id narrows the lookup, so the id of another organization's alert gives
        // null.
        Alert alert = alertDao.getByIdAndOrganizationId(alertId, organizationId);
        if (alert == null) {
            return null;
        }
        initAlertMetadata(Collections.singletonList(alert), organizationId, batchMode);
        if (initAttachments) {
            List<String> attachmentIds = alertDao.getAttachmentIdsByAlertId(alert.getId(), batchMode);
            List<BlobStoreEntry> attachments = Collections.emptyList();
            if (CollectionUtils.isNotEmpty(attachmentIds)) {
                BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
                blobStoreEntrySearchCriteria.setBlobStoreEntryIds(attachmentIds);
                // Entries are read with payloads and then cleared in place, so the returned list
                // carries metadata only. Entries the search does not find in the organization are
                // simply missing.
                attachments = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
                attachments.forEach(BlobStoreEntry::clearPayload);
            }
            // An alert without attachment ids gets an empty list rather than null.
            alert.setAttachments(attachments);
        }
        return alert;
    }

    /**
     * The attachment of the alert as (possibly truncated) text. Throws when the entry is not an
     * attachment of this alert.
     */
    public AlertAttachment getAlertAttachmentWithoutPayloadById(String alertId, String attachmentId) {
        log.debug("#getAlertAttachmentWithoutPayloadById(String alertId, String attachmentId): {}, {}", alertId, attachmentId);
        boolean batchMode = false;
        List<String> attachmentIds = alertDao.getAttachmentIdsByAlertId(alertId, batchMode);
        // A null id list is treated like a list without the entry. The check runs before the blob
        // is read, so an entry of another alert is never loaded.
        if (attachmentIds == null || !attachmentIds.contains(attachmentId)) {
            throw new ApplicationDaoException(String.format("Alert %s doesn't have attachment %s", alertId, attachmentId));
        }
        // Read by id alone, once the id has been found in the alert's attachment list.
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(attachmentId, batchMode);
        if (blobStoreEntry == null) {
            throw new ApplicationDaoException(String.format("Cannot find attachment with id %s", attachmentId));
        }
        blobStoreEntry.stringifyPayload();
        String stringifiedPayload = blobStoreEntry.getStringifiedPayload();

        AlertAttachment alertAttachment = new AlertAttachment();
        alertAttachment.setPayloadId(blobStoreEntry.getId());
        // The flag compares the full text length with the limit, so it is true only when
        // characters are cut. With limit L, a text of L+1 characters gives truncated true and
        // keeps the first L characters; a null text gives length 0, truncated false and a null
        // payload.
        alertAttachment.setTruncated(StringUtils.length(stringifiedPayload) > BlobStoreEntry.MAX_STRINGIFIED_PAYLOAD_LENGTH);
        alertAttachment.setStringifiedPayload(StringUtils.truncate(stringifiedPayload, BlobStoreEntry.MAX_STRINGIFIED_PAYLOAD_LENGTH));
        return alertAttachment;
    }

    /**
     * Sets the CPI, PI/PO and API Management metadata of the alerts, each loaded with one query for all
     * alerts of that platform.
     */
    private void initAlertMetadata(List<Alert> alerts, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(alerts)) {
            return;
        }
        // Ids are collected per platform, so each metadata source is queried once for all alerts
        // of that kind rather than once per alert.
        List<String> cpiAlertIds = alerts.stream()
            .filter(alert -> CPI_ALERT_TYPES.contains(alert.getAlertType()))
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());
        List<String> apiManagementAlertIds = alerts.stream()
            .filter(alert -> AlertType.API_MGMT_ALERT.equals(alert.getAlertType()))
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());

        if (!cpiAlertIds.isEmpty()) {
            CpiAlertMetadataSearchCriteria cpiAlertMetadataSearchCriteria = new CpiAlertMetadataSearchCriteria(organizationId);
            cpiAlertMetadataSearchCriteria.setAlertIds(cpiAlertIds);
            // When one alert has duplicate metadata the first is kept, which avoids
            // IllegalStateException from Collectors.toMap.
            Map<String, CpiAlertMetadata> alertIdToMetadata = cpiAlertMetadataDao.searchByCriteria(cpiAlertMetadataSearchCriteria, batchMode).stream()
                .collect(Collectors.toMap(AlertMetadata::getAlertId, Function.identity(), (first, second) -> first));
            alerts.forEach(alert -> {
                // Alerts without matching metadata keep whatever the field already held; the
                // setter is never called with null.
                if (alertIdToMetadata.containsKey(alert.getId())) {
                    alert.setCpiAlertMetadata(alertIdToMetadata.get(alert.getId()));
                }
            });
        }
        List<String> proAlertIds = alerts.stream()
            .filter(alert -> PRO_ALERT_TYPES.contains(alert.getAlertType()))
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());
        if (!proAlertIds.isEmpty()) {
            // PRO metadata is searched by organization id and the id list directly rather than
            // through a criteria object.
            Map<String, ProAlertMetadata> alertIdToMetadata = proAlertMetadataDao.searchByAlertIds(organizationId, proAlertIds, batchMode).stream()
                .collect(Collectors.toMap(AlertMetadata::getAlertId, Function.identity(), (first, second) -> first));
            alerts.forEach(alert -> {
                if (alertIdToMetadata.containsKey(alert.getId())) {
                    alert.setProAlertMetadata(alertIdToMetadata.get(alert.getId()));
                }
            });
        }
        // An API Management alert has only its own field set; its CPI and PRO fields are left
        // untouched.
        if (!apiManagementAlertIds.isEmpty()) {
            ApiManagementAlertMetadataSearchCriteria apiManagementAlertMetadataSearchCriteria = new ApiManagementAlertMetadataSearchCriteria(organizationId);
            apiManagementAlertMetadataSearchCriteria.setAlertIds(apiManagementAlertIds);
            Map<String, ApiManagementAlertMetadata> alertIdToMetadata = apiManagementAlertMetadataDao.searchByCriteria(apiManagementAlertMetadataSearchCriteria, batchMode).stream()
                .collect(Collectors.toMap(AlertMetadata::getAlertId, Function.identity(), (first, second) -> first));
            alerts.forEach(alert -> {
                if (alertIdToMetadata.containsKey(alert.getId())) {
                    alert.setApiManagementAlertMetadata(alertIdToMetadata.get(alert.getId()));
                }
            });
        }
    }
}
