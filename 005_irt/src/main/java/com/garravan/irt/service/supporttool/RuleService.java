/*
 * Maintains alert rules for an organization: validation, creation and update together with their
 * links to external integrations, cascading deletion, and sample test XML per platform. Create and
 * update both validate first, attach the Consumer looked up by the rule's consumer id, and stamp
 * the caller's organization id on the rule before writing it. For updates, link changes are
 * computed as list differences, so unchanged links are left alone. Deletion removes dependent
 * alert data before the rules themselves, inside one transaction.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.RuleDao;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
public class RuleService {

    /**
     * Inclusive upper bound for a rule's step number, checked in validateRule: 1000 passes, 1001
     * is rejected.
     */
    public static final Integer MAX_STEP_NUM = 1000;

    private final RuleDao ruleDao;
    private final ConsumerDao consumerDao;
    private final AlertDao alertDao;
    private final UserSearchService userSearchService;
    private final RuleTestXmlFactory ruleTestXmlFactory;

    @Transactional
    public void createRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        log.debug("#createRule(Rule rule, List<String> externalIntegrationIds, String organizationId): {}, {}, {}", rule, externalIntegrationIds, organizationId);
        // Validation runs before any field is set or any row is written, so a rejected rule leaves
        // nothing behind.
        validateRule(rule);
        rule.setCreationDate(new Date());
        rule.setCreatedBy(userSearchService.retrieveCurrentUserName(false));
        enrichRuleWithConsumer(rule);
        insertRule(rule, externalIntegrationIds, organizationId);
    }

    /**
     * Has no transaction of its own. When called from createRule it shares that transaction, so a
     * failing link insert rolls back the rule row too. Links use rule.getId() read after
     * ruleDao.insert, so the id must be present by then. An empty list inserts the rule with no
     * links, and a repeated id adds its link once per occurrence.
     */
    public void insertRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        rule.setOrganizationId(organizationId);
        ruleDao.insert(rule);
        for (String externalIntegrationId : externalIntegrationIds) {
            ruleDao.addLinkBetweenRuleAndExternalIntegration(rule.getId(), externalIntegrationId);
        }
    }

    public Map<Rule.TestXmlType, String> getTestXmlExamples(Platform platform) {
        Map<Rule.TestXmlType, String> testXmlExamples = new HashMap<>();
        List<Rule.TestXmlType> testXmlTypes = Rule.TestXmlType.getAvailableTestXmlTypes(platform);
        for (Rule.TestXmlType testXmlType : testXmlTypes) {
            // CUSTOM has no template and maps to an empty string; every other type available for
            // the platform gets its XML from the factory.
            if (Rule.TestXmlType.CUSTOM.equals(testXmlType)) {
                testXmlExamples.put(testXmlType, "");
            } else {
                testXmlExamples.put(testXmlType, ruleTestXmlFactory.getRuleTestXml(testXmlType));
            }
        }
        return testXmlExamples;
    }

    @Transactional
    public void updateRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        log.debug("#updateRule(Rule rule, List<String> externalIntegrationIds, String organizationId): {}, {}, {}", rule, externalIntegrationIds, organizationId);
        String ruleId = rule.getId();
        // The existence check is scoped by organization, so a rule id from another organization is
        // reported as not found before validation runs.
        Rule existingRule = ruleDao.getByIdAndOrganizationId(ruleId, organizationId);
        if (existingRule == null) {
            throw new ApplicationException(String.format("Cannot find rule with id %s", ruleId));
        }
        validateRule(rule);
        List<String> existingExternalIntegrationIds = ruleDao.getExternalIntegrationIdsByRuleId(ruleId);
        // ListUtils.subtract removes one matching element per occurrence. With existing [A, B] and
        // requested [B, C], A's link is deleted, C's is added and B's is left untouched.
        List<String> externalIntegrationIdsToDelete = ListUtils.subtract(existingExternalIntegrationIds, externalIntegrationIds);
        List<String> externalIntegrationIdsToAdd = ListUtils.subtract(externalIntegrationIds, existingExternalIntegrationIds);
        for (String externalIntegrationIdToDelete : externalIntegrationIdsToDelete) {
            ruleDao.deleteLinkBetweenRuleAndExternalIntegration(ruleId, externalIntegrationIdToDelete);
        }
        for (String externalIntegrationIdToAdd : externalIntegrationIdsToAdd) {
            ruleDao.addLinkBetweenRuleAndExternalIntegration(ruleId, externalIntegrationIdToAdd);
        }
        enrichRuleWithConsumer(rule);
        // Creation date and creator are not set on update, and the organization id is overwritten
        // with the caller's before the row is written.
        rule.setOrganizationId(organizationId);
        ruleDao.update(rule);
    }

    @Transactional
    public void deleteById(String ruleId, String organizationId) {
        log.debug("#deleteById(String ruleId, String organizationId): {}, {}", ruleId, organizationId);
        deleteByIds(Collections.singletonList(ruleId), organizationId);
    }

    @Transactional
    public void deleteByIds(List<String> ruleIds, String organizationId) {
        // Every id is checked before anything is deleted, so one unknown id aborts the whole batch
        // with no rows removed.
        for (String ruleId : ruleIds) {
            if (ruleDao.getByIdAndOrganizationId(ruleId, organizationId) == null) {
                throw new ApplicationException(String.format("Cannot find rule with id %s", ruleId));
            }
        }
        boolean batchMode = false;
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setRuleIds(ruleIds);
        // The alerts of these rules are found first so their ticket links and attachments can be
        // removed by alert id. The alerts go next and the rules last, so each dependent row is
        // deleted ahead of the row it refers to.
        List<Alert> alerts = alertDao.searchByCriteria(alertSearchCriteria, batchMode);
        List<String> alertIds = Utils.getValuesList(alerts, AbstractEntity::getId);
        alertDao.deleteLinksOnTicketsByAlertIds(alertIds, batchMode);
        alertDao.deleteAttachmentsByAlertIds(alertIds, batchMode);
        alertDao.deleteByRuleIds(ruleIds);
        ruleDao.deleteByIds(ruleIds);
    }

    public void enrichRuleWithConsumer(Rule rule) {
        // The consumer is assigned as returned, so an unknown consumer id leaves the rule's
        // consumer null without an error.
        Consumer consumer = consumerDao.getById(rule.getConsumerId());
        rule.setConsumer(consumer);
    }

    private void validateRule(Rule rule) {
        // Checks run in order and only the first failure is thrown, so a rule with several
        // problems reports just one.
        if (rule.getStepNum() > MAX_STEP_NUM) {
            throw new ApplicationException(String.format("Step Num should be less or equal to %d", MAX_STEP_NUM));
        } else if (rule.getXpath().length() > 1000) {
            throw new ApplicationException("XPath expression should be less or equal to 1000 characters");
        } else if (rule.isDoNotSendNotificationsForMessagesWithRetryStatusImmediately()) {
            if (rule.getPeriodAfterWhichMessageWithRetryStatusIsConsideredHandled() <= 0) {
                throw new ApplicationException("'Period after which message with retry status is considered handled (min)' should be greater than 0");
            } else if (rule.getInitialStatus() != null && !AlertStatus.WAITING.equals(rule.getInitialStatus())) {
                throw new ApplicationException("Only WAITING 'Initial Status' can be used together with enabled 'Don't send notifications for messages with retry status immediately' option");
            }
        }
    }
}
