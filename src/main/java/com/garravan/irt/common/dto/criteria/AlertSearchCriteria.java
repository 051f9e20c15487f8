/*
 * Holds the filters for an alert search within one organization: lists of alert and rule ids, a
 * consumer and test run id, a status, alert types, a notifications status and a flag for loading
 * attachments. Instances come from three places: the one-argument constructor plus setters,
 * builder(organizationId) finished through Lombok's generated builder, or copyAlertSearchCriteria
 * cloning an existing one. Every path passes the organization id to the superclass constructor
 * first.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.NotificationsStatus;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AlertSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;
    private List<String> ruleIds;
    private String consumerId;
    private String testRunId;
    private AlertStatus status;
    private List<AlertType> alertTypes;
    private NotificationsStatus notificationsStatus;
    /**
     * Primitive, so it is false unless set, while the other fields start as null.
     */
    private boolean initAttachments;

    public AlertSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates hiddenBuilder(), an AlertSearchCriteriaBuilder and toBuilder() from this
     * constructor. Any parameter the builder is not given arrives as null, or as false for the
     * boolean.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public AlertSearchCriteria(
            String organizationId,
            List<String> alertIds,
            List<String> ruleIds,
            String consumerId,
            String testRunId,
            AlertStatus status,
            List<AlertType> alertTypes,
            NotificationsStatus notificationsStatus,
            boolean initAttachments
    ) {
        super(organizationId);
        this.alertIds = alertIds;
        this.ruleIds = ruleIds;
        this.consumerId = consumerId;
        this.testRunId = testRunId;
        this.status = status;
        this.alertTypes = alertTypes;
        this.notificationsStatus = notificationsStatus;
        this.initAttachments = initAttachments;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static AlertSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static AlertSearchCriteria copyAlertSearchCriteria(AlertSearchCriteria oldAlertSearchCriteria) {
        // Fields are set one by one from the getters, so a field added to the class keeps its
        // default in the copy unless a line is added here.
        AlertSearchCriteria newAlertSearchCriteria = new AlertSearchCriteria(oldAlertSearchCriteria.getOrganizationId());
        newAlertSearchCriteria.setAlertIds(oldAlertSearchCriteria.getAlertIds());
        newAlertSearchCriteria.setRuleIds(oldAlertSearchCriteria.getRuleIds());
        newAlertSearchCriteria.setConsumerId(oldAlertSearchCriteria.getConsumerId());
        newAlertSearchCriteria.setTestRunId(oldAlertSearchCriteria.getTestRunId());
        newAlertSearchCriteria.setStatus(oldAlertSearchCriteria.getStatus());
        newAlertSearchCriteria.setAlertTypes(oldAlertSearchCriteria.getAlertTypes());
        newAlertSearchCriteria.setNotificationsStatus(oldAlertSearchCriteria.getNotificationsStatus());
        newAlertSearchCriteria.setInitAttachments(oldAlertSearchCriteria.isInitAttachments());
        return newAlertSearchCriteria;
    }
}
