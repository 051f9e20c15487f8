/*
 * An alert raised by a consumer's rule, holding its own fields plus one metadata object per
 * platform, of which alertType picks the relevant one. additionalData is a JSON string with a
 * lazily parsed, cached view: read it through getDeserializedAdditionalData, change the returned
 * object, then call serializeAdditionalData to write it back. getConcreteAlertMetadata copies
 * alert-level values into the chosen metadata, and the reprocessing and retry checks read that
 * metadata's message details.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An alert raised by a rule of a consumer. The platform specific details live in one of the
 * metadata objects, chosen by {@link #alertType}.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Alert extends AbstractEntity {

    /**
     * Compared with the CPI message status by an exact, case-sensitive match in
     * isCpiMessageAlertWithRetryStatus.
     */
    public static final String CPI_RETRY_MESSAGE_STATUS = "RETRY";

    private String organizationId;
    private String consumerId;
    private String ruleId;
    private String agentSystemId;
    private AlertType alertType;
    private List<AlertType> possibleAlertTypes;
    private AlertStatus status;
    private NotificationsStatus notificationsStatus;
    private Date alertTime;
    private String groupId;
    private String errorHash;
    /**
     * JSON text of AdditionalData; edits made to the parsed view reach this string only through
     * serializeAdditionalData.
     */
    private String additionalData;

    @ToString.Exclude
    private Rule rule;

    @ToString.Exclude
    private List<BlobStoreEntry> attachments;

    private ProAlertMetadata proAlertMetadata;
    private CpiAlertMetadata cpiAlertMetadata;
    private ApiManagementAlertMetadata apiManagementAlertMetadata;
    private MetricAlertMetadata metricAlertMetadata;

    /**
     * Cache of the parsed additionalData; being transient and JSON-ignored, it is neither
     * serialized nor exported, and it is rebuilt from the string on first access.
     */
    @JsonIgnore
    @ToString.Exclude
    private transient AdditionalData deserializedAdditionalData;

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            // Parsed on the first call and reused, so later calls return the same object, and
            // changes to it last until setAdditionalData replaces the string.
            deserializedAdditionalData = readJson(additionalData, AdditionalData.class, AdditionalData::new);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Drops the cache so the next read parses the new string instead of returning the old
        // view.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the getter, so calling this before any read parses the string and writes
        // the parsed result back.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    /**
     * The metadata object that matches the alert type, as loaded; null for a null type or when it
     * was not loaded.
     */
    @JsonIgnore
    public AlertMetadata getAlertMetadata() {
        if (alertType == null) {
            return null;
        }
        // A switch expression must cover every AlertType, so adding a constant stops compilation
        // here and in getPlatform until it is mapped.
        return switch (alertType) {
            case PRO_MESSAGE_ALERT, PRO_SCENARIO_ALERT -> proAlertMetadata;
            case CPI_MESSAGE_ALERT, CPI_SCENARIO_ALERT -> cpiAlertMetadata;
            case API_MGMT_ALERT -> apiManagementAlertMetadata;
            case CPI_METRIC_ALERT -> metricAlertMetadata;
        };
    }

    /**
     * Same object as {@link #getAlertMetadata()}, with the alert-level values (ids, type, time,
     * rule, attachments, agent and platform) copied into it, ready for export.
     */
    @JsonIgnore
    public AlertMetadata getConcreteAlertMetadata() {
        // The returned object is the alert's own metadata instance, so each call overwrites its
        // fields and the metadata the alert holds changes too.
        AlertMetadata alertMetadata = getAlertMetadata();
        if (alertMetadata == null) {
            return null;
        }
        alertMetadata.setAlertId(getId());
        alertMetadata.setAgentSystemId(agentSystemId);
        alertMetadata.setPlatform(getPlatform());
        alertMetadata.setAlertType(alertType);
        alertMetadata.setPossibleAlertTypes(possibleAlertTypes);
        alertMetadata.setGroupId(groupId);
        alertMetadata.setRuleId(ruleId);
        alertMetadata.setConsumerId(consumerId);
        alertMetadata.setAlertTime(alertTime);
        if (alertTime != null) {
            // Calendar uses the JVM's default time zone, so the stored day runs from 1 for Sunday
            // to 7 for Saturday in that zone; an alert on a Monday gives 2.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(alertTime);
            alertMetadata.setDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
        }
        alertMetadata.setSupportsReprocessing(isSupportsReprocessing());
        alertMetadata.setRule(rule);
        alertMetadata.setAttachments(attachments);
        return alertMetadata;
    }

    @JsonIgnore
    public Platform getPlatform() {
        if (alertType == null) {
            return null;
        }
        // CPI_METRIC_ALERT has its own metadata field but shares the CPI platform with message and
        // scenario alerts.
        return switch (alertType) {
            case PRO_MESSAGE_ALERT, PRO_SCENARIO_ALERT -> Platform.PRO;
            case CPI_MESSAGE_ALERT, CPI_SCENARIO_ALERT, CPI_METRIC_ALERT -> Platform.CPI;
            case API_MGMT_ALERT -> Platform.API_MANAGEMENT;
        };
    }

    /**
     * Only message alerts whose message is marked restartable can be reprocessed.
     */
    @JsonIgnore
    public boolean isSupportsReprocessing() {
        if (AlertType.PRO_MESSAGE_ALERT.equals(alertType)) {
            // Each null check guards the next call, so missing metadata or missing message details
            // give false rather than an exception.
            return proAlertMetadata != null && proAlertMetadata.getMessageMetadata() != null
                && proAlertMetadata.getMessageMetadata().isRestartable();
        }
        if (AlertType.CPI_MESSAGE_ALERT.equals(alertType)) {
            return cpiAlertMetadata != null && cpiAlertMetadata.getMessageMetadata() != null
                && cpiAlertMetadata.getMessageMetadata().isRestartable();
        }
        return false;
    }

    /**
     * A CPI message alert whose message was in RETRY status when the alert was raised.
     */
    @JsonIgnore
    public boolean isCpiMessageAlertWithRetryStatus() {
        // Same null chain as isSupportsReprocessing; any other alert type answers false without
        // reading metadata.
        return AlertType.CPI_MESSAGE_ALERT.equals(alertType)
            && cpiAlertMetadata != null
            && cpiAlertMetadata.getMessageMetadata() != null
            && CPI_RETRY_MESSAGE_STATUS.equals(cpiAlertMetadata.getMessageMetadata().getStatus());
    }

    /**
     * Contents of additionalData: the results of notifications sent, the alert whose notifications
     * were already sent, and an agent id; the result list starts empty.
     */
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private List<ExternalIntegrationResult> externalIntegrationResults = new ArrayList<>();
        private String alertIdForWhichNotificationsWereAlreadySent;
        private String agentId;
    }

    /**
     * Outcome of one notification (e-mail or webhook) sent for an alert.
     */
    @Getter
    @Setter
    @ToString
    public static class ExternalIntegrationResult implements Serializable {

        private String externalIntegrationId;
        private ExternalIntegrationType integrationType;
        private String email;
        private String url;
        /**
         * Boxed, so it may stay null.
         */
        private Integer statusCode;
        private Date creationDate;
        private ExternalIntegrationResultStatus status;
        private String errorMessage;

        /**
         * Only two outcomes are recorded per notification.
         */
        public enum ExternalIntegrationResultStatus {
            SUCCESS,
            ERROR
        }
    }
}
