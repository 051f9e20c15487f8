/*
 * Serves the REST API for alert rules under /api/rule. It creates, updates, reads, lists and
 * deletes rules, and offers dry runs that render a rule against test XML, suggest an XPath and
 * fire a rule's email or HTTP integrations. Create and update map the request to a Rule with
 * RuleStructMapper, create any new email integrations first, then pass the rule and the merged
 * integration id list to RuleService. Reads and deletes pass the caller's organization id from
 * UserSearchService. The integration tests enrich the rule with its consumer, check that the
 * consumer belongs to the caller's organization, gather the integrations and hand everything to
 * ExternalIntegrationProcessor.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.request.CreateRuleRequest;
import com.garravan.irt.common.dto.request.UpdateRuleRequest;
import com.garravan.irt.common.dto.response.RuleEvaluationResponse;
import com.garravan.irt.common.dto.structmapper.RuleStructMapper;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.service.ExternalIntegrationSearchService;
import com.garravan.irt.dao.service.RuleSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.monitoring.alert.handler.ExternalIntegrationProcessor;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.supporttool.ExternalIntegrationService;
import com.garravan.irt.service.supporttool.RuleEvaluator;
import com.garravan.irt.service.supporttool.RuleService;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/rule")
public class RuleController {

    private final RuleService ruleService;
    private final RuleSearchService ruleSearchService;
    private final UserSearchService userSearchService;
    private final ExternalIntegrationSearchService externalIntegrationSearchService;
    private final ExternalIntegrationService externalIntegrationService;
    private final ExternalIntegrationProcessor externalIntegrationProcessor;
    /**
     * Comes from the report.url property at construction and is read only by testRuleMessage,
     * which passes it to RuleEvaluator.buildSubjectAndMessage.
     */
    private final String serverUrl;

    public RuleController(
        RuleService ruleService,
        RuleSearchService ruleSearchService,
        UserSearchService userSearchService,
        ExternalIntegrationService externalIntegrationService,
        ExternalIntegrationSearchService externalIntegrationSearchService,
        ExternalIntegrationProcessor externalIntegrationProcessor,
        @Value("${report.url}") String serverUrl) {
        this.ruleService = ruleService;
        this.ruleSearchService = ruleSearchService;
        this.userSearchService = userSearchService;
        this.externalIntegrationService = externalIntegrationService;
        this.externalIntegrationProcessor = externalIntegrationProcessor;
        this.serverUrl = serverUrl;
        this.externalIntegrationSearchService = externalIntegrationSearchService;
    }

    /**
     * Creates a rule, first creating any new email integrations supplied in the request.
     */
    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createRule(@RequestBody CreateRuleRequest createRuleRequest) {
        log.info("POST /api/rule {}", createRuleRequest);
        // The organization id is looked up once and then passed both to every new integration and
        // to the rule, so all of them get the same organization.
        String organizationId = userSearchService.retrieveOrganizationId();
        Rule rule = RuleStructMapper.INSTANCE.transformCreateRuleRequestToRule(createRuleRequest);

        // New ids are appended to the list taken from the request itself. The list handed to
        // createRule therefore holds the chosen ids followed by the new ones; for example, chosen
        // [a, b] plus two new email integrations gives [a, b, x, y].
        List<String> externalIntegrationIds = createRuleRequest.getExternalIntegrationIds();
        // Each new email integration is created before the rule because the rule call needs its
        // generated id. The creating user's name is fetched again on each iteration.
        for (CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest : createRuleRequest.getNewEmailExternalIntegrations()) {
            ExternalIntegration externalIntegration = externalIntegrationService.createExternalIntegration(
                createExternalIntegrationRequest,
                organizationId,
                userSearchService.retrieveCurrentUserName()
            );

            externalIntegrationIds.add(externalIntegration.getId());
        }

        ruleService.createRule(rule, externalIntegrationIds, organizationId);

        log.info("POST /api/rule {} successfully finished", createRuleRequest);
        // The response carries the same mapped Rule instance that was handed to createRule.
        return ResponseDto.create().message("Rule was successfully created").data(rule);
    }

    /**
     * Follows the same steps as createRule, but maps with the update transformer and ends in
     * RuleService.updateRule. New email integrations in the request are still created before the
     * update call.
     */
    @PutMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateRule(@RequestBody UpdateRuleRequest updateRuleRequest) {
        log.info("PUT /api/rule {}", updateRuleRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        Rule rule = RuleStructMapper.INSTANCE.transformUpdateRuleRequestToRule(updateRuleRequest);

        List<String> externalIntegrationIds = updateRuleRequest.getExternalIntegrationIds();
        for (CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest : updateRuleRequest.getNewEmailExternalIntegrations()) {
            ExternalIntegration externalIntegration = externalIntegrationService.createExternalIntegration(
                createExternalIntegrationRequest,
                organizationId,
                userSearchService.retrieveCurrentUserName()
            );

            externalIntegrationIds.add(externalIntegration.getId());
        }

        ruleService.updateRule(rule, externalIntegrationIds, organizationId);

        log.info("PUT /api/rule successfully finished: {}", rule);
        return ResponseDto.create().message("Rule was successfully updated").data(rule);
    }

    /**
     * Renders a rule's subject and message against the rule's own test XML. The rule is bound
     * straight from the body without the mapper. Evaluation failures come back inside the body
     * with status false, so only the validation below raises an error.
     */
    @PostMapping(path = "/test-rule-message", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testRuleMessage(@RequestBody Rule rule) {
        log.info("POST /api/rule/test-rule-message {}", rule);

        // The first throwIfAtLeastOneErrorRegistered stops on a null rule before the checks that
        // follow call its getters. A blank XPath also fails the length condition, so it is
        // reported with the 1000-character message.
        Validator.argsValidator()
            .requireObjectIsNotNull(rule, "Rule must be defined").throwIfAtLeastOneErrorRegistered()
            .requireStringIsNotBlank(rule.getSubject(), "Rule subject must be defined")
            .requireStringIsNotBlank(rule.getMessage(), "Rule message must be defined")
            .requireConditionIsMet(
                () -> StringUtils.isNotBlank(rule.getXpath()) && rule.getXpath().length() <= 1000,
                "XPath expression should be less or equal to 1000 characters"
            )
            .requireStringIsNotBlank(rule.getTestXml(), "Rule Test XML must be defined")
            .throwIfAtLeastOneErrorRegistered();

        RuleEvaluationResponse ruleEvaluationResponse = new RuleEvaluationResponse();
        try {
            // The next line reads the agent id from rule.getConsumer(), which this call is relied
            // on to fill. An exception here, like any later one, is caught below.
            ruleService.enrichRuleWithConsumer(rule);

            RuleEvaluator.ConversionResult conversionResult = RuleEvaluator.buildSubjectAndMessage(rule, rule.getTestXml(), serverUrl, rule.getConsumer().getAgentId());
            ruleEvaluationResponse.setStatus(conversionResult.isConversionSuccessful());
            // When the XPath does not match, the error echoes it; for example //Event/Id gives
            // "Test XML doesn't match by //Event/Id", and subject and message stay unset.
            if (conversionResult.isConversionSuccessful()) {
                ruleEvaluationResponse.setSubject(conversionResult.getSubject());
                ruleEvaluationResponse.setMessage(conversionResult.getMessage());
            } else {
                ruleEvaluationResponse.setErrorMessage(String.format("Test XML doesn't match by %s", rule.getXpath()));
            }
        } catch (Exception ex) {
            // Any exception becomes status false with the exception's message, so the caller still
            // receives the response object.
            ruleEvaluationResponse.setStatus(false);
            ruleEvaluationResponse.setErrorMessage(ex.getMessage());
        }

        log.info("POST /api/rule/test-rule-message {} successfully finished", ruleEvaluationResponse);
        return ResponseDto.create().data(ruleEvaluationResponse);
    }

    /**
     * Sends test messages through the rule's email integrations. These are the chosen ones loaded
     * from the consumer's organization plus new ones from the request. The new ones are built with
     * initExternalIntegration, not the createExternalIntegration call used by createRule and
     * updateRule.
     */
    @PostMapping(path = "/test-email-integration", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testRuleEmailIntegration(@RequestBody UpdateRuleRequest testEmailIntegrationRequest) throws Exception {
        log.info("POST /api/rule/test-email-integration {}", testEmailIntegrationRequest);

        Rule rule = RuleStructMapper.INSTANCE.transformUpdateRuleRequestToRule(testEmailIntegrationRequest);
        ruleService.enrichRuleWithConsumer(rule);
        Consumer consumer = rule.getConsumer();
        // This check must follow the enrichment because it inspects the enriched consumer. A null
        // consumer, or one from another organization, throws here before any integration is
        // loaded.
        validateConsumerBelongsToCurrentOrganization(consumer);

        // The search is scoped to the consumer's organization, which the check above has tied to
        // the caller's, and is filtered to the EMAIL type and the requested ids.
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(consumer.getOrganizationId());
        externalIntegrationSearchCriteria.setIntegrationType(ExternalIntegrationType.EMAIL);
        externalIntegrationSearchCriteria.setExternalIntegrationIds(testEmailIntegrationRequest.getExternalIntegrationIds());
        rule.setExternalIntegrations(externalIntegrationSearchService.searchByCriteria(externalIntegrationSearchCriteria));

        for (CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest : testEmailIntegrationRequest.getNewEmailExternalIntegrations()) {
            ExternalIntegration externalIntegration = externalIntegrationSearchService.initExternalIntegration(
                createExternalIntegrationRequest,
                consumer.getOrganizationId(),
                userSearchService.retrieveCurrentUserName()
            );
            // Appends to the list returned by the search, so the processor receives loaded and new
            // integrations together.
            rule.getExternalIntegrations().add(externalIntegration);
        }

        List<Alert.ExternalIntegrationResult> results = externalIntegrationProcessor.testIntegrations(rule, consumer, ExternalIntegrationType.EMAIL);

        log.info("POST /api/rule/test-email-integration finished, results: {}", results);
        return ResponseDto.create().data(results);
    }

    /**
     * Runs the same steps as the email test for HTTP integrations, except that only integrations
     * found under the requested ids are tested. Any new email integrations in the request are not
     * used here.
     */
    @PostMapping(path = "/test-https-integration", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testRuleHttpsIntegration(@RequestBody UpdateRuleRequest testHttpsIntegrationRequest) throws Exception {
        log.info("POST /api/rule/test-https-integration {}", testHttpsIntegrationRequest);

        Rule rule = RuleStructMapper.INSTANCE.transformUpdateRuleRequestToRule(testHttpsIntegrationRequest);
        ruleService.enrichRuleWithConsumer(rule);
        Consumer consumer = rule.getConsumer();
        validateConsumerBelongsToCurrentOrganization(consumer);

        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(consumer.getOrganizationId());
        externalIntegrationSearchCriteria.setIntegrationType(ExternalIntegrationType.HTTP);
        externalIntegrationSearchCriteria.setExternalIntegrationIds(testHttpsIntegrationRequest.getExternalIntegrationIds());
        rule.setExternalIntegrations(externalIntegrationSearchService.searchByCriteria(externalIntegrationSearchCriteria, false, false));

        List<Alert.ExternalIntegrationResult> results = externalIntegrationProcessor.testIntegrations(rule, consumer, ExternalIntegrationType.HTTP);

        log.info("POST /api/rule/test-https-integration finished, results: {}", results);
        return ResponseDto.create().data(results);
    }

    /**
     * Reads the raw request body as the XML string and returns the XPath expression RuleEvaluator
     * suggests for it.
     */
    @PostMapping(path = "/suggest-xpath-expression", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createSuggestedXPath(@RequestBody String testXml) {
        log.info("POST /api/rule/suggest-xpath-expression");
        Validator.argValidator().requireStringIsNotBlank(testXml, "Test XML must be defined");

        String suggestedXPathExpression = RuleEvaluator.suggestXPathExpression(testXml);
        log.info("POST /api/rule/suggest-xpath-expression successfully finished: {}", suggestedXPathExpression);
        return ResponseDto.create().data(suggestedXPathExpression);
    }

    /**
     * Looks the rule up by id within the caller's organization. It adds a canManageRules property
     * telling the client whether the caller holds one of the roles the write endpoints accept.
     */
    @GetMapping(path = "/{ruleId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRuleById(@PathVariable("ruleId") String ruleId) {
        log.info("GET /api/rule/{}", ruleId);
        Rule rule = ruleSearchService.getRuleById(
            ruleId,
            userSearchService.retrieveOrganizationId()
        );

        log.info("GET /api/rule/{} successfully finished: {}", ruleId, rule);
        return ResponseDto.create().data(rule).customProperty("canManageRules", canManageRules());
    }

    /**
     * Spring converts the path segment to the Platform enum, so a segment with no matching
     * constant fails binding before the method body runs.
     */
    @GetMapping(path = "/test-xml-examples/{platform}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestXmlExamples(@PathVariable("platform") Platform platform) {
        log.info("GET /api/rule/test-xml-examples/{}", platform);
        Map<Rule.TestXmlType, String> testXmlExamples = ruleService.getTestXmlExamples(platform);
        // Only the example keys are logged, which keeps the XML bodies out of the log.
        log.info("GET /api/rule/test-xml-examples/{} successfully finished: {}", platform, testXmlExamples.keySet());
        return ResponseDto.create().data(testXmlExamples);
    }

    @DeleteMapping(path = "/{ruleId}", produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteRuleById(@PathVariable("ruleId") String ruleId) {
        log.info("DELETE /api/rule/{}", ruleId);
        // The delete is scoped by the caller's organization id as well as by the rule id.
        ruleService.deleteById(
            ruleId,
            userSearchService.retrieveOrganizationId()
        );

        log.debug("DELETE /api/rule/{} successfully finished", ruleId);
        return ResponseDto.create().message("Rule was successfully deleted");
    }

    /**
     * Lists a consumer's rules within the caller's organization and adds the same canManageRules
     * flag as getRuleById.
     */
    @GetMapping(path = "/consumer-id/{consumerId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRulesByConsumerId(@PathVariable("consumerId") String consumerId) {
        log.info("GET /api/rule/consumer-id/{}", consumerId);
        List<Rule> rules = ruleSearchService.getRulesByConsumerId(
            consumerId,
            userSearchService.retrieveOrganizationId()
        );

        log.info("GET /api/rule/consumer-id/{} successfully finished", consumerId);
        return ResponseDto.create().data(rules).customProperty("canManageRules", canManageRules());
    }

    private boolean canManageRules() {
        return AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTSupportToolOperator") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTSupportToolManager");
    }

    /**
     * Compares the consumer's organization with the current user's. A null consumer fails the same
     * condition, so both cases throw with one message.
     */
    private void validateConsumerBelongsToCurrentOrganization(Consumer consumer) {
        String organizationId = userSearchService.retrieveOrganizationId();
        Validator.argsValidator()
            .requireConditionIsMet(
                () -> consumer != null && StringUtils.equals(consumer.getOrganizationId(), organizationId),
                "Consumer does not belong to the current organization"
            )
            .throwIfAtLeastOneErrorRegistered();
    }
}
