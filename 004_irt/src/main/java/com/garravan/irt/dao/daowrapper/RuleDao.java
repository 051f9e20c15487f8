/*
 * Gives access to rules and their links to external integrations through a mapper that is either
 * the regular or the batch one. Overloads without a flag use isBatchContext(), while the link,
 * org-scoped lookup and delete methods always use the default context accessor. Searches without
 * test XML are split over the rule id list, and the results of every part are appended to one
 * list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class RuleDao extends AbstractDao<RuleMapper> {

    /**
     * Passes the regular rule mapper, the batch-qualified one and the session factory to
     * AbstractDao, which chooses between them per call.
     */
    public RuleDao(
        RuleMapper ruleMapper,
        @Qualifier("batchRuleMapper") RuleMapper batchRuleMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(ruleMapper, batchRuleMapper, sqlSessionFactory);
    }

    public List<Rule> searchByCriteriaWithoutTestXml(RuleSearchCriteria ruleSearchCriteria) {
        return searchByCriteriaWithoutTestXml(ruleSearchCriteria, isBatchContext());
    }

    /**
     * Only the rule id list is split, so the total is just that list's size. The other criteria
     * fields are copied once and sent unchanged with every part.
     */
    public List<Rule> searchByCriteriaWithoutTestXml(RuleSearchCriteria ruleSearchCriteria, boolean isBatch) {
        int total = getNumberOfElementsInAllLists(ruleSearchCriteria);

        List<Rule> recordingRequests = new ArrayList<>();
        // The copy is reused and its rule ids are replaced before each part. Results accumulate in
        // call order in the list declared above.
        RuleSearchCriteria partialRuleSearchCriteria = RuleSearchCriteria.copyRuleSearchCriteria(ruleSearchCriteria);

        performPartialOperation(total, ruleSearchCriteria.getRuleIds(), ruleIds -> {
            partialRuleSearchCriteria.setRuleIds(ruleIds);
            recordingRequests.addAll(getMapperWithCurrentContext(isBatch).searchByCriteriaWithoutTestXml(partialRuleSearchCriteria));
        });

        return recordingRequests;
    }

    /**
     * There is no batch overload here, so this lookup always follows the current context.
     */
    public Rule getByIdAndOrganizationId(String ruleId, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(ruleId, organizationId);
    }

    public List<String> getExternalIntegrationIdsByRuleId(String ruleId) {
        return getExternalIntegrationIdsByRuleId(ruleId, isBatchContext());
    }

    public List<String> getExternalIntegrationIdsByRuleId(String ruleId, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).getExternalIntegrationIdsByRuleId(ruleId);
    }

    public int insert(Rule rule) {
        return insert(rule, isBatchContext());
    }

    public int insert(Rule rule, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).insert(rule);
    }

    /**
     * Writes a single rule-to-integration link row through the context mapper and returns the
     * mapper's int result.
     */
    public int addLinkBetweenRuleAndExternalIntegration(String ruleId, String externalIntegrationId) {
        return getMapperWithCurrentContext().addLinkBetweenRuleAndExternalIntegration(ruleId, externalIntegrationId);
    }

    public int update(Rule rule) {
        return update(rule, isBatchContext());
    }

    public int update(Rule rule, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).update(rule);
    }

    /**
     * Exists to feed the total to performPartialOperation. A null rule id list yields zero.
     */
    private int getNumberOfElementsInAllLists(RuleSearchCriteria ruleSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(ruleSearchCriteria.getRuleIds());
        return numberOfElementsInAllLists;
    }

    public int deleteLinkBetweenRuleAndExternalIntegration(String ruleId, String externalIntegrationId) {
        return getMapperWithCurrentContext().deleteLinkBetweenRuleAndExternalIntegration(ruleId, externalIntegrationId);
    }

    /**
     * Unlike the recording request deletion, the whole id list goes directly to the mapper in one
     * call, without splitting through a helper.
     */
    public int deleteByIds(List<String> ruleIds) {
        return getMapperWithCurrentContext().deleteByIds(ruleIds);
    }
}
