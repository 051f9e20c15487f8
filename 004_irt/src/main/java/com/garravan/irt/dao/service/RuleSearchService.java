/*
 * Reads support-tool rules for an organization. A rule fetched by id is returned with its external
 * integrations attached: a lookup of integration ids for the rule, then an integration search over
 * those ids. Rules listed by consumer are returned from the DAO as they are, with no integrations
 * set here. Null ids are rejected up front with IllegalArgumentException, as is a rule id that
 * matches nothing.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.daowrapper.RuleDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class RuleSearchService {

    private final RuleDao ruleDao;

    private final ExternalIntegrationSearchService externalIntegrationSearchService;

    public Rule getRuleById(String ruleId, String organizationId) {
        log.debug("#getRuleById(String ruleId, String organizationId): {}, {}", ruleId, organizationId);
        if (ruleId == null) {
            throw new IllegalArgumentException("Rule Id cannot be null");
        }
        Rule rule = ruleDao.getByIdAndOrganizationId(ruleId, organizationId);
        // Fails instead of returning null, so callers of getRuleById never receive an absent rule.
        if (rule == null) {
            throw new IllegalArgumentException(String.format("Can't find rule by id %s", ruleId));
        }

        // For this single-rule read, passwords are replaced by a stub and batch mode is off.
        initExternalIntegrations(rule, true, false);
        return rule;
    }

    public List<Rule> getRulesByConsumerId(String consumerId, String organizationId) {
        log.debug("#getRulesByConsumerId(String consumerId, String organizationId): {}, {}", consumerId, organizationId);
        if (consumerId == null) {
            throw new IllegalArgumentException("Consumer Id cannot be null");
        }
        RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(organizationId);
        ruleSearchCriteria.setConsumerId(consumerId);
        return ruleDao.searchByCriteriaWithoutTestXml(ruleSearchCriteria);
    }

    /**
     * Public so callers can choose their own batch mode and stub setting. It overwrites whatever
     * integration list the rule held with the search result.
     */
    public void initExternalIntegrations(Rule rule, boolean replacePasswordByStub, boolean batchMode) {
        List<String> externalIntegrationIds = ruleDao.getExternalIntegrationIdsByRuleId(rule.getId(), batchMode);

        // The search is scoped to the rule's own organization rather than to a caller-supplied
        // one.
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(
            rule.getOrganizationId()
        );
        externalIntegrationSearchCriteria.setExternalIntegrationIds(externalIntegrationIds);
        List<ExternalIntegration> externalIntegrations = externalIntegrationSearchService.searchByCriteria(
            externalIntegrationSearchCriteria, replacePasswordByStub, batchMode
        );
        rule.setExternalIntegrations(externalIntegrations);
    }
}
