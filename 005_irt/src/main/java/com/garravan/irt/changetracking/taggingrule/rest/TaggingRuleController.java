/*
 * Exposes tagging rules over REST under /api/tagging-rule: listing, creation, editing, deletion, a
 * suggested-object preview, a condition test, and JSON export, import and transformation. Each
 * handler gets the caller's organization, and for writes the user's technical id, from
 * UserSearchService. It then hands off to the management, condition-test or data-exchange service,
 * passing batchMode false. @Secured limits create, edit, import and transform to the admin,
 * operator and manager roles, and delete to admin and manager. Results are wrapped in ResponseDto,
 * except export, which returns raw bytes as a file attachment.
 */
package com.garravan.irt.changetracking.taggingrule.rest;

import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.changetracking.taggingrule.domain.ConditionTestManager;
import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestRequest;
import com.garravan.irt.changetracking.taggingrule.dto.SuggestedObject;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.TaggingRuleDataExchangeService;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchangesWithSuggestedAgentsResponse;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/tagging-rule")
@AllArgsConstructor
@Slf4j
public class TaggingRuleController {

    private final UserSearchService userSearchService;
    private final TaggingRuleManagementService taggingRuleManagementService;
    private final ConditionTestManager conditionTestManager;
    private final TaggingRuleDataExchangeService taggingRuleDataExchangeService;

    @GetMapping
    public ResponseDto getAllTaggingRules() {
        log.info("GET /api/tagging-rule");
        boolean batchMode = false;
        List<TaggingRule> taggingRules = taggingRuleManagementService.getAllTaggingRulesWithInitializedAgents(
            userSearchService.retrieveOrganizationId(),
            batchMode
        );
        // The first flag matches the roles allowed to create, edit, import and transform. The
        // second matches the roles allowed to delete.
        boolean adminOrOperatorOrManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager");
        boolean adminOrManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager");
        UserPermissions userPermissions = UserPermissions.initForTaggingRule(adminOrOperatorOrManager, adminOrManager);
        return ResponseDto.create()
            .userPermissions(userPermissions)
            .data(taggingRules);
    }

    /**
     * Creation returns only a confirmation message naming the tag, not the stored rule.
     */
    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTaggingRule(@RequestBody TaggingRuleRequest taggingRuleCreationRequest) {
        log.info("POST /api/tagging-rule/tagging-rule  Request body: ={}", taggingRuleCreationRequest);
        boolean batchMode = false;
        taggingRuleManagementService.createTaggingRule(
            taggingRuleCreationRequest,
            userSearchService.retrieveCurrentUserTechnicalId(),
            userSearchService.retrieveOrganizationId(),
            batchMode
        );
        return ResponseDto.create().message(String.format("Tag %s was successfully created.", taggingRuleCreationRequest.getTagName()));
    }

    /**
     * Previews the objects the rule would tag without saving it. The manager pages through every
     * matching tracked object, so the response grows with the organization's object count.
     */
    @PostMapping("/get-suggested-objects")
    public ResponseDto retrieveSuggestedObjects(@RequestBody TaggingRuleRequest taggingRuleRequest) {
        log.info("POST /api/tagging-rule/get-suggested-objects  Request body: {}", taggingRuleRequest);
        boolean batchMode = false;
        Set<SuggestedObject> suggestedObjects = conditionTestManager.retrieveSuggestedObjects(
            taggingRuleRequest,
            userSearchService.retrieveOrganizationId(),
            batchMode
        );
        return ResponseDto.create().data(suggestedObjects);
    }

    /**
     * Evaluation errors come back inside the response data as an error message, not as an HTTP
     * error. Request validation failures are thrown by the manager.
     */
    @PostMapping("/test-expression")
    public ResponseDto testExpressions(@RequestBody ConditionTestRequest conditionTestRequest) {
        log.info("POST /api/tagging-rule/test-expression Request body: {}", conditionTestRequest);
        return ResponseDto.create().data(conditionTestManager.testCondition(conditionTestRequest));
    }

    /**
     * The export goes out as an octet-stream body. The Content-Disposition header set below tells
     * clients to save it as a file.
     */
    @PostMapping(value = "/export", produces = "application/octet-stream")
    public byte[] exportTaggingRules(@RequestBody List<String> selectedTaggingRulesIds, HttpServletResponse httpServletResponse) throws IOException {
        log.info("POST /api/tagging-rule/export Request body: {}", selectedTaggingRulesIds);
        boolean batchMode = false;
        byte[] taggingRulesExport = taggingRuleDataExchangeService.prepareExport(
            selectedTaggingRulesIds,
            userSearchService.retrieveOrganizationId(),
            batchMode
        );
        // FastDateFormat.getInstance with only a pattern uses the default time zone and locale, so
        // the timestamp follows the server clock at second precision.
        String dateTimeString = FastDateFormat.getInstance("yyyyMMdd-HHmmss").format(new Date());
        // The name has the form tagging-rules-export-yyyyMMdd-HHmmss.json, so two exports within
        // the same second get the same name.
        String fileNameBuilder = "tagging-rules-export" + "-" + dateTimeString + ".json";
        // The header has to be on the response before Spring writes the returned bytes, which is
        // why it is added here before the return.
        httpServletResponse.addHeader("Content-Disposition", "attachment; filename=\"" + fileNameBuilder + "\"");
        return taggingRulesExport;
    }

    /**
     * Imports rules from a JSON array in the request body and returns the service's result text as
     * the message.
     */
    @PostMapping("/import")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto importTaggingRules(@RequestBody List<TaggingRuleDataExchange> taggingRuleDataExchanges) {
        log.info("POST /api/tagging-rule/import");
        boolean batchMode = false;
        String resultMessage = taggingRuleDataExchangeService.importTaggingRules(
            taggingRuleDataExchanges,
            userSearchService.retrieveCurrentUserTechnicalId(),
            userSearchService.retrieveOrganizationId(),
            batchMode
        );
        return ResponseDto.create().message(resultMessage);
    }

    /**
     * Reads the multipart part named "file" fully into memory as raw bytes. The service's
     * conversion into exchanges with suggested agents is returned as data.
     */
    @PostMapping("/transform/exchanges-with-suggested-agents")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto transformToTaggingRuleDataExchangesWithSuggestedAgents(@RequestPart("file") MultipartFile payload) throws IOException {
        log.info("POST /api/tagging-rule/transform/data-exchanges-with-suggested-agents");
        boolean batchMode = false;
        TaggingRuleDataExchangesWithSuggestedAgentsResponse taggingRuleDataExchangesWithSuggestedAgentsResponse =
            taggingRuleDataExchangeService.transformToTaggingRuleDataExchangesWithSuggestedAgents(
            payload.getBytes(),
            userSearchService.retrieveOrganizationId(),
            batchMode
        );

        return ResponseDto.create().data(taggingRuleDataExchangesWithSuggestedAgentsResponse);
    }

    /**
     * Unlike creation, editing returns the updated rule along with the message.
     */
    @PutMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto editTaggingRule(@RequestBody TaggingRuleRequest taggingRuleUpdateRequest) {
        log.info("PUT /api/tagging-rule  Request body: ={}", taggingRuleUpdateRequest);
        boolean batchMode = false;
        TaggingRule updatedTaggingRule = taggingRuleManagementService.editTaggingRule(
            taggingRuleUpdateRequest,
            userSearchService.retrieveCurrentUserTechnicalId(),
            userSearchService.retrieveOrganizationId(),
            batchMode
        );
        return ResponseDto.create()
            .message(String.format("Tag %s was successfully updated.", taggingRuleUpdateRequest.getTagName()))
            .data(updatedTaggingRule);
    }

    /**
     * Limited to admin and manager, matching the adminOrManager flag the list endpoint sends. The
     * handler returns no body.
     */
    @DeleteMapping("/{taggingRuleId}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public void deleteTaggingRule(@PathVariable String taggingRuleId) {
        log.info("DELETE /api/tagging-rule/{}", taggingRuleId);
        boolean batchMode = false;
        taggingRuleManagementService.deleteTaggingRule(taggingRuleId, userSearchService.retrieveOrganizationId(), batchMode);
    }

}
