/*
 * Tries out parameter mapping rules before they are used. One path validates a rule and maps a
 * single test value. The other loads the source agent's live CPI iflows and walks the JMS sender
 * queues of each one. It resolves every queue url, prefixes it when the landscape is not binary,
 * and maps it with the rule. Mapped names longer than 80 characters are grouped by iflow, and
 * iflows whose JMS url is null are noted. Both findings are returned as one readable report, or as
 * a message confirming that no name is too long.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowParameterResolverServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.dto.request.TestParameterMappingRuleRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class ParameterMappingRulesTestingService {

    // Queue names whose mapped target is longer than this are reported as too long
    private static final int QUEUE_MAX_LENGTH = 80;

    private final TrackedObjectDao trackedObjectDao;
    private final IFlowParameterResolverServiceFacade iFlowParameterResolverServiceFacade;

    public String testParameterMappingRule(ParameterMappingRule parameterMappingRule, String testValue) {
        log.debug("#testParameterMappingRule(ParameterMappingRule parameterMappingRule, String testValue): {}, {}", parameterMappingRule, testValue);
        // validate returns error text rather than throwing. Any non-blank text is wrapped in an
        // exception that starts with the rule description.
        String validationErrors = parameterMappingRule.validate();
        if (StringUtils.isNoneBlank(validationErrors)) {
            throw new ApplicationException(String.format("Parameter mapping rule '%s' is not valid:%n%s", parameterMappingRule.getDescription(), validationErrors));
        }
        return parameterMappingRule.getTargetName(testValue);
    }

    public String validateQueueNames(TestParameterMappingRuleRequest testParameterMappingRuleRequest, String organizationId) {
        log.debug("#validateQueueNames: testParameterMappingRuleRequest={}, organizationId={}", testParameterMappingRuleRequest, organizationId);
        boolean batchMode = false;
        // Searches only CPI iflow tracked objects of the request's source agent, restricted to
        // their alive actual version, without batch mode.
        List<TrackedObject> iflowTrackedObjects = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(testParameterMappingRuleRequest.getSourceAgentId())
                .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
                .useAliveActualVersion()
                .build(), batchMode);

        // The LinkedHashMap keeps iflows in search order for the report. The HashSet drops
        // duplicate iflow names but has no defined order.
        Map<String, List<String>> iflowNameToLongQueueNames = new LinkedHashMap<>();
        Set<String> iflowsHavingJmsQueueWithNullValue = new HashSet<>();

        for (TrackedObject iflowTrackedObject : iflowTrackedObjects) {
            List<SenderMetadata> senderMetadataList = iflowTrackedObject.getDeserializedAdditionalData().getSenderMetadataList();
            if (CollectionUtils.isEmpty(senderMetadataList)) {
                continue;
            }
            for (SenderMetadata senderMetadata : senderMetadataList) {
                // Only sender metadata whose component type is exactly "JMS" is checked; other
                // adapters are ignored.
                if ("JMS".equals(senderMetadata.getComponentType())) {
                    String queueName = senderMetadata.getUrl();
                    // A null url is only recorded; it is neither resolved nor mapped, so it never
                    // counts as a long name.
                    if (queueName == null) {
                        iflowsHavingJmsQueueWithNullValue.add(iflowTrackedObject.getName());
                        continue;
                    }
                    // Parameter references in the url are resolved against the iflow's technical
                    // name and the source agent before the rule sees them.
                    queueName = iFlowParameterResolverServiceFacade.resolveIFlowParameter(
                            senderMetadata.getIFlowTechnicalName(), queueName, testParameterMappingRuleRequest.getSourceAgentId(), organizationId, false
                    );
                    // For a non-binary landscape the system description is prefixed, so
                    // description "DEV" and queue "orders" become "DEV_orders" before mapping.
                    if (!testParameterMappingRuleRequest.isBinaryLandscape()) {
                        queueName = String.format("%s_%s", testParameterMappingRuleRequest.getSourceLandscapeItemSystemDescription(), queueName);
                    }
                    String targetQueueName = testParameterMappingRuleRequest.getParameterMappingRule().getTargetName(queueName);
                    // Strictly greater than the limit: an 80-character name passes and an
                    // 81-character name is reported.
                    if (targetQueueName.length() > QUEUE_MAX_LENGTH) {
                        List<String> longQueueNames = iflowNameToLongQueueNames.computeIfAbsent(iflowTrackedObject.getName(), k -> new ArrayList<>());
                        longQueueNames.add(targetQueueName);
                    }
                }
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        if (!iflowNameToLongQueueNames.isEmpty()) {
            stringBuilder.append(
                    String.format(
                            "The following queue names are longer than %d characters. They will be cut.%n", QUEUE_MAX_LENGTH
                    )
            );
            for (Map.Entry<String, List<String>> entry : iflowNameToLongQueueNames.entrySet()) {
                String iflowName = entry.getKey();
                List<String> longQueueNames = entry.getValue();
                // One line per iflow, for example "MyFlow: q1, q2".
                stringBuilder.append(iflowName).append(": ").append(StringUtils.join(longQueueNames, ", ")).append("\n");
            }
            stringBuilder.append("\n");
        }
        if (!iflowsHavingJmsQueueWithNullValue.isEmpty()) {
            stringBuilder.append("The following iflows have a queue with empty name:\n");
            stringBuilder.append(StringUtils.join(iflowsHavingJmsQueueWithNullValue, ", "));
        }

        // An empty builder means neither long names nor null urls were found.
        if (!stringBuilder.isEmpty()) {
            return stringBuilder.toString();
        } else {
            return String.format("With such a rule you don't have queue names that are longer than %d characters.", QUEUE_MAX_LENGTH);
        }
    }
}
