/*
 * Sorts the message groups of a manual B2B upload onto scenarios and turns them into test cases.
 * For each group, the first inbound message's B2B parameters are parsed and written into the
 * group's inbound messages. They are then matched against the agent scenario, next against the
 * agent's other scenarios, and finally fall back to the request's default scenario. Kept groups
 * are collected per scenario id, and validate decides whether the outcome may proceed. Only after
 * that are messages persisted and test cases created per scenario, so this method stores nothing
 * when validation throws.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.domain.ManualTestCaseCreationFactory;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BParameters;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BParametersParser;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BScenarioMatchResult;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BScenarioMatcher;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.exception.B2BScenarioManualTestCaseCreationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Manual test case creation for B2B scenarios. The B2B parameters of each group's first inbound
 * message are checked against the chosen scenario. Groups that do not match are either assigned
 * to another matching scenario of the same agent (or to the default scenario of the request), or
 * dropped when only matching groups shall be uploaded; otherwise the creation fails with an error
 * telling the user which of these choices would let it pass.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ManualB2BTestCaseCreationService {

    /**
     * Marker for a message or partner value that carries no information.
     * fillDefaultMessageAndPartner overwrites blank values and this marker alike, and writes the
     * marker back when the B2B parameters give nothing.
     */
    private static final String DEFAULT_VALUE = "DEFAULT";

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final MessageProcessor messageProcessor;
    private final CommonTestCaseCreationService commonTestCaseCreationService;

    public List<TestCase> createTestCasesForB2BScenario(
        CreateTestcasesManuallyRequest request,
        IntegrationObject agentIntegrationObject,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages,
        TestingTemplate testingTemplate,
        UserShortInfo currentUser,
        boolean batchMode
    ) {
        // Loaded once before the loop, since every group that misses the agent scenario is checked
        // against the same list.
        List<IntegrationObject> otherB2BScenarios = findOtherB2BScenarios(agentIntegrationObject, currentUser.getOrganizationId(), batchMode);
        // A blank id leaves the default null, which makes groups matching no scenario unresolvable
        // in validate.
        IntegrationObject defaultB2BScenario = StringUtils.isBlank(request.getDefaultAgentB2BScenarioIntegrationObjectId())
            ? null
            : integrationObjectSearchService.getIntegrationObjectById(request.getDefaultAgentB2BScenarioIntegrationObjectId(), currentUser.getOrganizationId(), true, false);

        // scenario id -> scenario and its groups, in the order the scenarios are first assigned
        Map<String, Pair<IntegrationObject, Map<String, Pair<List<Message>, Map<String, List<Message>>>>>> scenarioIdToGroups = new LinkedHashMap<>();
        List<String> groupsMatchingOtherScenarios = new ArrayList<>();
        List<String> notMatchingGroups = new ArrayList<>();
        // One-based counter, so error descriptions name groups as "Group 1", "Group 2" and so on.
        int groupNumber = 0;

        for (Map.Entry<String, Pair<List<Message>, Map<String, List<Message>>>> group : filteredGroupedMessages.entrySet()) {
            groupNumber++;
            // Only the first inbound message decides the scenario of the whole group. get(0)
            // requires every group to hold at least one inbound message.
            Message firstInboundMessage = group.getValue().getLeft().get(0);
            B2BParameters b2bParameters = B2BParametersParser.extractB2BParametersFromPayload(
                firstInboundMessage.getPayloadEntry().getDecompressedPayload(),
                firstInboundMessage.getMessageType()
            );
            // Runs before matching, so even groups that are later skipped get their additional
            // data rewritten in place.
            fillDefaultMessageAndPartner(group.getValue().getLeft(), b2bParameters);

            B2BScenarioMatchResult agentScenarioMatchResult = B2BScenarioMatcher.checkIfB2BParametersMatchB2BScenario(
                agentIntegrationObject.getCpiIntegrationObjectData().getB2BScenarioObjectData(), b2bParameters
            );
            IntegrationObject assignedScenario;
            if (agentScenarioMatchResult.matches()) {
                assignedScenario = agentIntegrationObject;
            } else {
                Optional<IntegrationObject> otherScenario = B2BScenarioMatcher.findMatchingB2BScenario(
                    otherB2BScenarios, b2bParameters, agentIntegrationObject.getId()
                );
                // Built from the agent scenario's validation errors, e.g. "Group 2 (M): error A;
                // error B". When another scenario fits, its title is appended.
                String groupDescription = String.format("Group %d (%s): %s", groupNumber, b2bParameters.getDefaultMessage(),
                    StringUtils.join(agentScenarioMatchResult.validationErrors(), "; "));
                if (otherScenario.isPresent()) {
                    assignedScenario = otherScenario.get();
                    groupsMatchingOtherScenarios.add(groupDescription + ". Matching scenario: " + assignedScenario.getTitle());
                } else {
                    // May be null. The group is still recorded as not matching, so validate can
                    // report it.
                    assignedScenario = defaultB2BScenario;
                    notMatchingGroups.add(groupDescription);
                }
                // In upload-only-matching mode, any group that missed the agent scenario is
                // skipped, even when another scenario or the default fits. The descriptions are
                // still collected, but validate ignores them in this mode.
                if (request.isUploadOnlyMatchingMessageGroups()) {
                    continue;
                }
            }
            // Reached only when no default scenario exists. Such groups are left out here, and
            // validate then always throws because they are unresolved.
            if (assignedScenario == null) {
                continue;
            }
            // Copies the agent onto a scenario loaded without one. This changes the shared object,
            // so later groups assigned to the same scenario see the agent too.
            if (assignedScenario.getAgent() == null) {
                assignedScenario.setAgent(agentIntegrationObject.getAgent());
            }
            IntegrationObject scenario = assignedScenario;
            // computeIfAbsent creates a scenario's entry on its first group. The LinkedHashMaps
            // keep both scenario order and each scenario's group order as in
            // filteredGroupedMessages.
            scenarioIdToGroups
                .computeIfAbsent(scenario.getId(), id -> Pair.of(scenario, new LinkedHashMap<>()))
                .getRight()
                .put(group.getKey(), group.getValue());
        }

        // Runs before any message is persisted, so a rejected upload stores nothing through this
        // method.
        validate(request, agentIntegrationObject, defaultB2BScenario, groupsMatchingOtherScenarios, notMatchingGroups, scenarioIdToGroups);

        List<TestCase> testCases = new ArrayList<>();
        for (Pair<IntegrationObject, Map<String, Pair<List<Message>, Map<String, List<Message>>>>> scenarioGroups : scenarioIdToGroups.values()) {
            IntegrationObject scenario = scenarioGroups.getLeft();
            messageProcessor.persistPreparedMessages(scenarioGroups.getRight());
            // the chosen test objects belong to the agent scenario; other scenarios are tested on
            // themselves
            List<String> testObjectIds = scenario.getId().equals(agentIntegrationObject.getId())
                ? request.getTestObjectIds()
                : List.of(scenario.getId());
            // Each scenario contributes all test cases created for its groups; only the values of
            // the returned map are kept.
            testCases.addAll(commonTestCaseCreationService.createTestCasesWithValidationStep(
                ManualTestCaseCreationFactory.createTestCaseCreationRequest(
                    request, scenario, testObjectIds, scenarioGroups.getRight(), currentUser, testingTemplate, batchMode
                )
            ).values());
        }
        return testCases;
    }

    /**
     * Decides whether the assignment may proceed. In upload-only-matching mode, only an empty
     * result fails. Otherwise a fully matching upload passes, and with suppression requested, an
     * upload also passes when every group matching no scenario has the default scenario to fall
     * back on.
     */
    private void validate(
        CreateTestcasesManuallyRequest request,
        IntegrationObject agentIntegrationObject,
        IntegrationObject defaultB2BScenario,
        List<String> groupsMatchingOtherScenarios,
        List<String> notMatchingGroups,
        Map<String, ?> scenarioIdToGroups
    ) {
        if (request.isUploadOnlyMatchingMessageGroups()) {
            if (scenarioIdToGroups.isEmpty()) {
                throw new B2BScenarioManualTestCaseCreationException(
                    String.format("None of the message groups matches B2B scenario %s", agentIntegrationObject.getTitle()),
                    false,
                    false
                );
            }
            return;
        }
        // True when some group matched no scenario and there is no default. Such groups were left
        // out of scenarioIdToGroups, so this case never passes.
        boolean unresolvedGroupsExist = !notMatchingGroups.isEmpty() && defaultB2BScenario == null;
        if (groupsMatchingOtherScenarios.isEmpty() && notMatchingGroups.isEmpty()) {
            return;
        }
        // Example: group 2 matches another scenario and group 3 matches none. With a default set,
        // nothing is unresolved and suppression lets it pass; without a default, it throws even
        // with suppression.
        if (request.isSuppressValidationErrorsIfPossible() && !unresolvedGroupsExist) {
            return;
        }
        StringBuilder message = new StringBuilder(String.format("Some message groups don't match B2B scenario %s.", agentIntegrationObject.getTitle()));
        if (!groupsMatchingOtherScenarios.isEmpty()) {
            message.append("\nGroups matching other B2B scenarios:\n").append(StringUtils.join(groupsMatchingOtherScenarios, "\n"));
        }
        if (!notMatchingGroups.isEmpty()) {
            message.append("\nGroups matching no B2B scenario:\n").append(StringUtils.join(notMatchingGroups, "\n"));
        }
        boolean someGroupsMatchAgentScenario = scenarioIdToGroups.containsKey(agentIntegrationObject.getId());
        // The second flag says whether every group could be placed, i.e. suppression would pass.
        // The third says whether the agent scenario itself got any group. Example: group 1 matches
        // the agent, group 2 matches nothing, and no default is set, giving false and true.
        throw new B2BScenarioManualTestCaseCreationException(message.toString(), !unresolvedGroupsExist, someGroupsMatchAgentScenario);
    }

    /**
     * Queries every non-deleted B2B scenario of the same agent in the organisation, with object
     * data and test configuration initialised, honouring batchMode.
     */
    private List<IntegrationObject> findOtherB2BScenarios(IntegrationObject agentIntegrationObject, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        searchCriteria.setAgentId(agentIntegrationObject.getAgentId());
        searchCriteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        searchCriteria.setDeleted(Boolean.FALSE);
        searchCriteria.setInitObjectData(true);
        searchCriteria.setInitTestConfiguration(true);
        return integrationObjectSearchService.searchByCriteria(searchCriteria, batchMode);
    }

    /**
     * Inbound messages whose message or partner could not be read by expression get the values
     * derived from their B2B parameters.
     */
    private void fillDefaultMessageAndPartner(List<Message> inboundMessages, B2BParameters b2bParameters) {
        // Every inbound message of the group gets the first message's B2B values. defaultIfEmpty
        // checks only for null or empty, so a whitespace-only B2B value is written as is, while a
        // null or empty one becomes DEFAULT.
        for (Message inboundMessage : inboundMessages) {
            Message.AdditionalData additionalData = inboundMessage.getDeserializedAdditionalData();
            if (StringUtils.isBlank(additionalData.getMessage()) || DEFAULT_VALUE.equals(additionalData.getMessage())) {
                additionalData.setMessage(StringUtils.defaultIfEmpty(b2bParameters.getDefaultMessage(), DEFAULT_VALUE));
            }
            if (StringUtils.isBlank(additionalData.getPartner()) || DEFAULT_VALUE.equals(additionalData.getPartner())) {
                additionalData.setPartner(StringUtils.defaultIfEmpty(b2bParameters.getDefaultPartner(), DEFAULT_VALUE));
            }
            inboundMessage.serializeAdditionalData();
        }
    }
}
