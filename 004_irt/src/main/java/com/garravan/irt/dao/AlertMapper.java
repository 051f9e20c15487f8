/*
 * MyBatis mapper for alert rows. MyBatis generates its implementation at runtime and binds each
 * method by name to a mapped statement defined outside this interface, so renaming a method breaks
 * that binding. Each ...OnPage query has a getCountOf... partner taking the same
 * AlertSearchCriteria type, so one criteria object can serve both a page and its total.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.AlertBlobStoreEntryMaintenance;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AlertMapper {

    /**
     * Like every single-object return here, this yields null when no row matches, and MyBatis
     * throws if the statement returns more than one row.
     */
    Alert getById(String id);

    Alert getByIdAndOrganizationId(String id, String organizationId);

    List<Alert> searchByCriteria(AlertSearchCriteria alertSearchCriteria);

    List<Alert> getByTicketId(String ticketId);

    List<Alert> getProAlertsOnPage(AlertSearchCriteria alertSearchCriteria);

    int getCountOfProAlerts(AlertSearchCriteria alertSearchCriteria);

    int getCountOfAllAlerts(String organizationId);

    List<String> getOldestAlertIdsWithLimit(int limit, String organizationId);

    List<AlertBlobStoreEntryMaintenance> fetchAttachmentsBeforeDateWithLimit(Date date, String organizationId, int limit, String consumerId);

    List<Alert> getCpiAlertsOnPage(AlertSearchCriteria alertSearchCriteria);

    int getCountOfCpiAlerts(AlertSearchCriteria alertSearchCriteria);

    List<Alert> getMetricAlertsOnPage(AlertSearchCriteria alertSearchCriteria);

    int getCountOfMetricAlerts(AlertSearchCriteria alertSearchCriteria);

    List<Alert> getApiManagementAlertsOnPage(AlertSearchCriteria alertSearchCriteria);

    int getCountOfApiManagementAlerts(AlertSearchCriteria alertSearchCriteria);

    /**
     * The four unannotated parameters reach the statement by position (param1 to param4) or by
     * compiled name, so reordering or renaming them changes what it receives.
     */
    Alert getTheLatestSimilarAlertThatHasNotifications(
        String agentId,
        String similarityKey,
        Date alertTime,
        String organizationId
    );

    Date getMaxAlertTimeByConsumerIdAndAlertType(String consumerId, AlertType alertType);

    List<AlertType> getExistingAlertTypesByOrganizationIdAndAlertTypes(List<AlertType> alertTypes, String organizationId);

    List<String> getAttachmentIdsByAlertId(String id);

    List<String> getAttachmentIdsByAlertIds(List<String> alertIds);

    List<String> getAlertIdsByAttachmentIds(List<String> attachmentIds);

    List<String> selectAlertIdsWhichAreOlderThanDate(Date date, String organizationId);

    /**
     * For this method and the int-returning writes below it, the result is the affected row count
     * that MyBatis reports.
     */
    int addLinkBetweenAlertAndAttachment(String alertId, String attachmentId);

    int insert(Alert alert);

    int update(Alert alert);

    int deleteByIds(List<String> ids);

    int deleteByRuleIds(List<String> ruleIds);

    int deleteLinksOnTicketsByAlertIds(List<String> alertIds);

    int deleteAttachmentsByAlertIds(List<String> alertIds);
}
