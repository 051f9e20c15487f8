/*
 * Backs the script IDE through REST endpoints: it opens a script from a deeplink, parses Groovy
 * into functions, and runs Groovy or XSLT against test data. It also creates and updates scripts,
 * deploys the script executor to an agent, finds messages tied to a script and turns one into test
 * data. Finally it compares results and manages saved test cases. Most handlers resolve the
 * caller's organization through UserSearchService and delegate to GroovyIdeService. The test-case
 * endpoints pass only IDs or bodies, with no organization. Operations that change state carry
 * @Secured role lists of different widths, while parse, search, build and compare carry none.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.ide.ComparisonRequest;
import com.garravan.irt.common.dto.ide.ComparisonResult;
import com.garravan.irt.common.dto.ide.GroovyFunction;
import com.garravan.irt.common.dto.ide.ScriptCreateRequest;
import com.garravan.irt.common.dto.ide.ScriptTestingData;
import com.garravan.irt.common.dto.ide.ScriptTestingRequest;
import com.garravan.irt.common.dto.ide.ScriptType;
import com.garravan.irt.common.dto.ide.ScriptUpdateRequest;
import com.garravan.irt.common.dto.ide.SearchMessagesRelatedToScriptRequest;
import com.garravan.irt.common.dto.request.SaveScriptTestCaseRequest;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.GroovyIdeDeeplinkRequestDto;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.RapidRuntimePackageManagerService;
import com.garravan.irt.service.ide.GroovyFunctionsParser;
import com.garravan.irt.service.ide.GroovyIdeService;

import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

@Slf4j
@RestController
@RequestMapping(value = "/api/groovy-ide")
@AllArgsConstructor
public class GroovyIdeController {

    /**
     * Lombok's AllArgsConstructor takes all three final fields, so Spring supplies them through
     * that constructor.
     */
    private final GroovyIdeService groovyIdeService;
    private final RapidRuntimePackageManagerService rapidRuntimePackageManagerService;
    private final UserSearchService userSearchService;

    @PostMapping(value = "/deeplink", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto openDialogFromDeeplink(@Valid @RequestBody GroovyIdeDeeplinkRequestDto groovyIdeDeeplinkRequestDto) {
        // The token and referrer URL come from the record's accessors and are forwarded with the
        // organization ID.
        String token = groovyIdeDeeplinkRequestDto.token();
        String referrerUrl = groovyIdeDeeplinkRequestDto.referrerUrl();
        log.debug("POST /api/groovy-ide/deeplink, body={}", groovyIdeDeeplinkRequestDto);
        return ResponseDto.create().data(groovyIdeService.openDialogFromDeeplink(token, referrerUrl, userSearchService.retrieveOrganizationId()));
    }

    /**
     * This endpoint consumes text/plain, so the whole raw body is the script string. Parsing is a
     * static call that needs no organization and no service state.
     */
    @PostMapping(value = "/parse", produces = APPLICATION_JSON_VALUE, consumes = TEXT_PLAIN_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto parseGroovyScript(@RequestBody String script) {
        List<GroovyFunction> groovyFunctions = GroovyFunctionsParser.parseGroovyFunctions(script);
        return ResponseDto.create().data(groovyFunctions);
    }

    /**
     * Limited to five roles, a narrower set than the chat endpoints. Checked exceptions from
     * either run path propagate to Spring's error handling.
     */
    @PostMapping(value = "/run", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTConfigurator",
        "ROLE_IRTDevOpsConfigurator",
        "ROLE_IRTManager"
    })
    public ResponseDto runGroovyScript(@RequestBody ScriptTestingRequest scriptTestingRequest) throws Exception {
        log.debug("POST /api/groovy-ide/run. Request body: {}", scriptTestingRequest);
        Object response;
        // The constant is the receiver of equals, so a null script type does not throw. It falls
        // into the XSLT branch, as does every other non-GROOVY type.
        if (ScriptType.GROOVY.equals(scriptTestingRequest.getScriptType())) {
            response = groovyIdeService.runGroovyScript(scriptTestingRequest, userSearchService.retrieveOrganizationId());
        } else {
            // Only the XSLT path also passes the current user name to the service.
            response = groovyIdeService.runXsltMapping(
                scriptTestingRequest, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserName()
            );
        }
        return ResponseDto.create().data(response);
    }

    /**
     * Requires admin, operator or manager. The response carries only a fixed success message and
     * no data.
     */
    @PostMapping(value = "/create", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager"
    })
    public ResponseDto createScript(@RequestBody ScriptCreateRequest scriptCreateRequest) {
        log.debug("POST /api/groovy-ide/create. Request body: {}", scriptCreateRequest);
        groovyIdeService.createNewScript(scriptCreateRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Script was created successfully");
    }

    /**
     * Delegates to uploadIFlow with the request and organization. Like create, it returns only a
     * fixed message.
     */
    @PutMapping(value = "/update", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager"
    })
    public ResponseDto updateScript(@RequestBody ScriptUpdateRequest scriptUpdateRequest) {
        log.debug("PUT /api/groovy-ide/update. Request body: {}", scriptUpdateRequest);
        groovyIdeService.uploadIFlow(scriptUpdateRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Script was updated successfully");
    }

    /**
     * The agent ID comes from the path. The message describes deployment as still under way once
     * the call returns.
     */
    @PostMapping(value = "/deploy-script-executor/{agentId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager"
    })
    public ResponseDto deployScriptExecutorIFlow(@PathVariable("agentId") String agentId) {
        log.debug("POST /api/groovy-ide/deploy-script-executor/{}", agentId);
        rapidRuntimePackageManagerService.deployScriptExecutorIFlow(agentId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("ScriptExecutor IFlow was created and now it's getting deployed");
    }

    @PostMapping(value = "/search-messages-related-to-script", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchMessagesRelatedToScript(@RequestBody SearchMessagesRelatedToScriptRequest searchMessagesRelatedToScriptRequest) {
        log.debug("POST /api/groovy-ide/search-messages-related-to-script. Request body: {}", searchMessagesRelatedToScriptRequest);
        List<Message> messages = groovyIdeService.searchMessagesRelatedToScript(
            searchMessagesRelatedToScriptRequest, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(messages);
    }

    /**
     * Mapped as POST although there is no body. The message ID from the path and the organization
     * are all the service receives.
     */
    @PostMapping(value = "/build-groovy-script-testing-data/{messageId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildScriptTestingData(@PathVariable("messageId") String messageId) {
        log.debug("POST /api/groovy-ide/build-groovy-script-testing-data/{}", messageId);
        ScriptTestingData scriptTestingData = groovyIdeService.buildScriptTestingData(messageId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(scriptTestingData);
    }

    /**
     * This overload takes the organization. The deprecated endpoint below uses the one that takes
     * a stored test case ID.
     */
    @PostMapping(value = "/compare-results", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareResults(@RequestBody ComparisonRequest comparisonRequest) {
        log.debug("POST /api/groovy-ide/compare-results. Request body: {}", comparisonRequest);
        ComparisonResult comparisonResult = groovyIdeService.compareResults(comparisonRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(comparisonResult);
    }

    /**
     * No organization is passed, so the service sees only the tracked object group ID.
     */
    @GetMapping(value = "/script-test-case/{trackedObjectGroupId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getScriptTestCases(@PathVariable("trackedObjectGroupId") String trackedObjectGroupId) {
        log.debug("GET /api/groovy-ide/script-test-case/{}", trackedObjectGroupId);
        return ResponseDto.create().data(groovyIdeService.getScriptTestCases(trackedObjectGroupId));
    }

    /**
     * The save endpoint allows operators, while delete below allows only admins and managers.
     */
    @PostMapping(value = "/script-test-case/save", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager"
    })
    public ResponseDto saveScriptTestCase(@RequestBody SaveScriptTestCaseRequest request) {
        log.debug("POST /api/groovy-ide/script-test-case/save. Body: {}", request);
        ScriptTestCase scriptTestCase = groovyIdeService.saveScriptTestCase(request);
        // The message embeds the request's name, for example "Smoke" gives "Script Test Case
        // 'Smoke' was saved". A null name shows as 'null'.
        return ResponseDto.create()
            .data(scriptTestCase)
            .message(String.format("Script Test Case '%s' was saved", request.getName())
        );
    }

    /**
     * Only two roles may delete, a narrower list than for save.
     */
    @DeleteMapping(value = "/script-test-case/delete/{id}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTManager"
    })
    public ResponseDto deleteScriptTestCase(@PathVariable("id") String id) {
        log.debug("DELETE /api/groovy-ide/script-test-case/delete/{}", id);
        groovyIdeService.deleteScriptTestCase(id);
        return ResponseDto.create().message("Script Test Case was deleted");
    }

    /**
     * Deprecated, it compares a stored test case's expected output with a submitted run result,
     * keyed only by the test case ID, with no organization.
     */
    @Deprecated
    @PostMapping(
        value = "/script-test-case/compare/{scriptTestCaseId}", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareScriptTestCaseResults(
        @PathVariable("scriptTestCaseId") String scriptTestCaseId,
        @RequestBody ScriptTestCaseRunResult scriptTestCaseRunResult
    ) {
        log.debug("POST /api/groovy-ide/script-test-case/compare/{}. Body: {}", scriptTestCaseId, scriptTestCaseRunResult);
        ComparisonResult comparisonResult = groovyIdeService.compareResults(scriptTestCaseId, scriptTestCaseRunResult);
        return ResponseDto.create().data(comparisonResult);
    }

}
