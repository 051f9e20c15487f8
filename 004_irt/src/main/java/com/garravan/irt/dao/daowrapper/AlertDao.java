/*
 * Wraps AlertMapper for alert queries, counts, deletes and attachment lookups. Most public methods
 * come in pairs, where the shorter one calls isBatchContext() and forwards to the batchMode
 * overload. Methods that take id lists route them through helpers inherited from AbstractDao:
 * performPartialOperation for attachment ids and search criteria, and
 * applyMethodWithStringCollectionArgumentAndThatReturnInt for the deletes. Searches and counts
 * share two private helpers that split either alert ids or rule ids, call a mapper method passed
 * in as a Function, and merge the results into one list or one summed int.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.AlertBlobStoreEntryMaintenance;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AlertDao extends AbstractDao<AlertMapper> {

    /**
     * The second mapper is the bean named batchAlertMapper; both mappers and the session factory
     * are handed to AbstractDao as they are.
     */
    public AlertDao(AlertMapper mapper, @Qualifier("batchAlertMapper") AlertMapper batchMapper,
                    SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Uses the no-argument getMapperWithCurrentContext() and passes boundDate and organizationId
     * straight through.
     */
    public List<String> selectAlertIdsWhichAreOlderThanDate(Date boundDate, String organizationId) {
        return getMapperWithCurrentContext().selectAlertIdsWhichAreOlderThanDate(boundDate, organizationId);
    }

    public Alert getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public Alert getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public List<String> getAttachmentIdsByAlertIds(List<String> alertIds) {
        return getAttachmentIdsByAlertIds(alertIds, isBatchContext());
    }

    public List<String> getAttachmentIdsByAlertIds(List<String> alertIds, boolean batchMode) {
        // The count passed to performPartialOperation is the size of alertIds alone, 0 for null.
        int numberOfParams = CollectionUtils.size(alertIds);
        List<String> attachmentIds = new ArrayList<>();
        // Attachment ids from each portion are appended in the order the callbacks run, with no
        // duplicate removal.
        performPartialOperation(numberOfParams, alertIds, partialAlertIds ->
                attachmentIds.addAll(getMapperWithCurrentContext(batchMode).getAttachmentIdsByAlertIds((List<String>) partialAlertIds)));
        return attachmentIds;
    }

    public int deleteByIds(List<String> alertIds) {
        return deleteByIds(alertIds, isBatchContext());
    }

    public int deleteByIds(List<String> alertIds, boolean batchMode) {
        // The method reference evaluates getMapperWithCurrentContext(batchMode) once, here, so
        // every call the helper makes goes to that same mapper instance.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                alertIds,
                getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public int deleteLinksOnTicketsByAlertIds(List<String> alertIds) {
        return deleteLinksOnTicketsByAlertIds(alertIds, isBatchContext());
    }

    public int deleteLinksOnTicketsByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                alertIds,
                getMapperWithCurrentContext(batchMode)::deleteLinksOnTicketsByAlertIds
        );
    }

    /**
     * There is no overload without batchMode, so callers must choose the mode themselves.
     */
    public int deleteAttachmentsByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                alertIds,
                getMapperWithCurrentContext(batchMode)::deleteAttachmentsByAlertIds
        );
    }

    public List<Alert> searchByCriteria(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        // As with the deletes, the mapper is resolved once when the method reference is created,
        // before applyMethodThatReturnAlerts runs.
        return applyMethodThatReturnAlerts(alertSearchCriteria, getMapperWithCurrentContext(batchMode)::searchByCriteria);
    }

    /**
     * The Pro, Cpi, Metric and ApiManagement page methods differ only in the mapper method handed
     * to applyMethodThatReturnAlerts; their count partners use applyMethodThatReturnCountOfAlerts
     * the same way.
     */
    public List<Alert> getProAlertsOnPage(AlertSearchCriteria alertSearchCriteria) {
        return getProAlertsOnPage(alertSearchCriteria, isBatchContext());
    }

    public List<Alert> getProAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(alertSearchCriteria, getMapperWithCurrentContext(batchMode)::getProAlertsOnPage);
    }

    public int getCountOfProAlerts(AlertSearchCriteria alertSearchCriteria) {
        return getCountOfProAlerts(alertSearchCriteria, isBatchContext());
    }

    public int getCountOfProAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(alertSearchCriteria, getMapperWithCurrentContext(batchMode)::getCountOfProAlerts);
    }

    /**
     * batchMode comes first here, unlike the other methods, and only organizationId reaches the
     * mapper.
     */
    public int getCountOfAllAlerts(boolean batchMode, String organizationId) {
        return getMapperWithCurrentContext(batchMode).getCountOfAllAlerts(organizationId);
    }
    
    public List<String> getOldestAlertIdsWithLimit(int limit, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getOldestAlertIdsWithLimit(limit, organizationId);
    }

    /**
     * lastDate, lastId, pageSize and organizationId reach the mapper as they are; nothing here
     * checks pageSize or replaces a null lastDate or lastId.
     */
    public List<AlertBlobStoreEntryMaintenance> fetchAttachmentsBeforeDateWithLimit(
        Date lastDate, String lastId, int pageSize, String organizationId, boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).fetchAttachmentsBeforeDateWithLimit(lastDate, lastId, pageSize, organizationId);
    }

    public List<Alert> getCpiAlertsOnPage(AlertSearchCriteria alertSearchCriteria) {
        return getCpiAlertsOnPage(alertSearchCriteria, isBatchContext());
    }

    public List<Alert> getCpiAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(alertSearchCriteria, getMapperWithCurrentContext(batchMode)::getCpiAlertsOnPage);
    }

    public int getCountOfCpiAlerts(AlertSearchCriteria alertSearchCriteria) {
        return getCountOfCpiAlerts(alertSearchCriteria, isBatchContext());
    }

    public int getCountOfCpiAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(alertSearchCriteria, getMapperWithCurrentContext(batchMode)::getCountOfCpiAlerts);
    }

    public List<Alert> getMetricAlertsOnPage(AlertSearchCriteria alertSearchCriteria) {
        return getMetricAlertsOnPage(alertSearchCriteria, isBatchContext());
    }

    public List<Alert> getMetricAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(alertSearchCriteria, getMapperWithCurrentContext(batchMode)::getMetricAlertsOnPage);
    }

    public int getCountOfMetricAlerts(AlertSearchCriteria alertSearchCriteria) {
        return getCountOfMetricAlerts(alertSearchCriteria, isBatchContext());
    }

    public int getCountOfMetricAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(alertSearchCriteria, getMapperWithCurrentContext(batchMode)::getCountOfMetricAlerts);
    }

    public List<Alert> getApiManagementAlertsOnPage(AlertSearchCriteria alertSearchCriteria) {
        return getApiManagementAlertsOnPage(alertSearchCriteria, isBatchContext());
    }

    public List<Alert> getApiManagementAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(alertSearchCriteria, getMapperWithCurrentContext(batchMode)::getApiManagementAlertsOnPage);
    }

    /**
     * All four filters go to the mapper in one call, with no splitting or defaults.
     */
    public Alert getTheLatestSimilarAlertThatHasNotifications(
            String ruleId,
            String errorHash,
            Date leftBoundDate,
            String organizationId,
            boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode)
                .getTheLatestSimilarAlertThatHasNotifications(ruleId, errorHash, leftBoundDate, organizationId);
    }

    public int getCountOfApiManagementAlerts(AlertSearchCriteria alertSearchCriteria) {
        return getCountOfApiManagementAlerts(alertSearchCriteria, isBatchContext());
    }

    public int getCountOfApiManagementAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(alertSearchCriteria, getMapperWithCurrentContext(batchMode)::getCountOfApiManagementAlerts);
    }

    public List<Alert> getByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByTicketId(ticketId);
    }

    public Date getMaxAlertTimeByConsumerIdAndAlertType(String consumerId, AlertType alertType, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getMaxAlertTimeByConsumerIdAndAlertType(consumerId, alertType);
    }

    /**
     * Always uses getMapperWithCurrentContext() with no mode argument, and the alertTypes list is
     * passed whole rather than split.
     */
    public List<AlertType> getExistingAlertTypesByOrganizationIdAndAlertTypes(List<AlertType> alertTypes, String organizationId) {
        return getMapperWithCurrentContext().getExistingAlertTypesByOrganizationIdAndAlertTypes(alertTypes, organizationId);
    }

    public List<String> getAttachmentIdsByAlertId(String alertId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAttachmentIdsByAlertId(alertId);
    }

    public int insert(Alert alert, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(alert);
    }

    public int update(Alert alert) {
        return update(alert, isBatchContext());
    }

    public int update(Alert alert, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(alert);
    }

    /**
     * With 2100 alert ids and 5 rule ids the total is 2105 and the alert ids are split, with each
     * portion queried alongside all 5 rule ids. With 100 alert ids and 3000 rule ids the total is
     * 3100 and the rule ids go through performPartialOperation, while all 100 alert ids stay on
     * the criteria.
     */
    private List<Alert> applyMethodThatReturnAlerts(AlertSearchCriteria alertSearchCriteria,
                                                    Function<AlertSearchCriteria, List<Alert>> method) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(alertSearchCriteria);
        List<Alert> alerts = new ArrayList<>();
        // The callbacks set each portion on this single object from copyAlertSearchCriteria and
        // pass it to method, so each call sees only the latest portion of the list being split.
        AlertSearchCriteria partialAlertSearchCriteria = AlertSearchCriteria.copyAlertSearchCriteria(alertSearchCriteria);
        // The size check reads the copy, whereas AgentDao reads the original criteria. Only more
        // than 2000 alert ids selects alert-id splitting, so exactly 2000 still goes down the
        // rule-id branch.
        if (CollectionUtils.size(partialAlertSearchCriteria.getAlertIds()) > 2000) {
            performPartialOperation(numberOfElementsInAllLists, alertSearchCriteria.getAlertIds(), partialAlertIds -> {
                partialAlertSearchCriteria.setAlertIds((List<String>) partialAlertIds);
                // Lists from each portion are concatenated in callback order without sorting or
                // de-duplication, so any ordering the mapper applies holds within a portion, not
                // across the merged list.
                alerts.addAll(method.apply(partialAlertSearchCriteria));
            });
        } else {
            performPartialOperation(numberOfElementsInAllLists, alertSearchCriteria.getRuleIds(), partialRuleIds -> {
                partialAlertSearchCriteria.setRuleIds((List<String>) partialRuleIds);
                alerts.addAll(method.apply(partialAlertSearchCriteria));
            });
        }
        return alerts;
    }

    private int applyMethodThatReturnCountOfAlerts(AlertSearchCriteria alertSearchCriteria,
                                                   Function<AlertSearchCriteria, Integer> method) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(alertSearchCriteria);
        // MutableInt holds the running total because a lambda may only capture effectively final
        // locals, so a plain int could not be incremented inside the callback.
        MutableInt countOfAlerts = new MutableInt(0);
        AlertSearchCriteria partialAlertSearchCriteria = AlertSearchCriteria.copyAlertSearchCriteria(alertSearchCriteria);
        if (CollectionUtils.size(partialAlertSearchCriteria.getAlertIds()) > 2000) {
            performPartialOperation(numberOfElementsInAllLists, alertSearchCriteria.getAlertIds(), partialAlertIds -> {
                partialAlertSearchCriteria.setAlertIds((List<String>) partialAlertIds);
                // Each portion's count is added to the total, so portions returning 40 and 15 give
                // 55; a null Integer from method makes add throw NullPointerException.
                countOfAlerts.add(method.apply(partialAlertSearchCriteria));
            });
        } else {
            performPartialOperation(numberOfElementsInAllLists, alertSearchCriteria.getRuleIds(), partialRuleIds -> {
                partialAlertSearchCriteria.setRuleIds((List<String>) partialRuleIds);
                countOfAlerts.add(method.apply(partialAlertSearchCriteria));
            });
        }
        return countOfAlerts.getValue();
    }

    /**
     * ruleIds go to the mapper in one call, without the portion handling that deleteByIds applies
     * to alert ids.
     */
    public int deleteByRuleIds(List<String> ruleIds) {
        return getMapperWithCurrentContext().deleteByRuleIds(ruleIds);
    }

    /**
     * Alert ids and rule ids both count toward the total given to performPartialOperation, and
     * CollectionUtils.size treats a null list as 0.
     */
    private int getNumberOfElementsInAllLists(AlertSearchCriteria alertSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(alertSearchCriteria.getAlertIds());
        numberOfElementsInAllLists += CollectionUtils.size(alertSearchCriteria.getRuleIds());
        return numberOfElementsInAllLists;
    }
}
