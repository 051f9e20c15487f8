/*
 * Serves the message REST endpoints under /api/message, and hands each call to a search, message,
 * anonymization, script-generation or reset service. Most endpoints take the organization id from
 * userSearchService.retrieveOrganizationId(), while the two download endpoints take it from a
 * validated temporary token. Reading a single message combines the confidential-data flag with the
 * sensitive-payload role to decide whether the payload is encoded and whether the response is
 * editable. checkIfUserHasPermissionsForMessage applies the same role gate to correlation-id
 * testing and to both downloads. Group deletion can pass affected test-run ids to a Camel route
 * for report rebuilding, and only the write endpoints carry @Secured role lists.
 */
package com.garravan.irt.testing.rest;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.irt.common.dto.response.DeleteMessagesResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.dao.service.MessageSearchService;
import com.garravan.irt.dao.service.TestCaseSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.MessageFilterRequest;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.rest.utils.EncodingUtils;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.MessagesSearchRequestV1;
import com.garravan.irt.testing.testcase.GroovyScriptGeneratorService;
import com.garravan.irt.testing.testcase.anonymization.MessageAnonymizationService;
import com.garravan.irt.testing.testcase.anonymization.dto.TestMessageMappingFunctionRequest;
import com.garravan.irt.testing.testcase.message.MessageService;
import com.garravan.irt.testing.testcase.message.ResetMessageInterfacesForReinitializationDuringFirstRunService;
import com.garravan.irt.testing.testcase.message.dto.CopyMessagesRequest;
import com.garravan.irt.testing.testcase.message.dto.DeleteMessagesRequest;
import com.garravan.irt.testing.testcase.message.dto.ResetMessageInterfacesForReinitializationDuringFirstRunRequest;
import com.garravan.irt.testing.testcase.message.dto.UpdateInterfaceMetadataRequest;
import com.garravan.irt.testing.testcase.message.dto.UpdateMessageRequest;
import com.garravan.irt.testing.testmessagesending.application.pi.AggregationTestingCorrelationIdEnricher;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static java.lang.String.format;

/**
 * Every dependency is final and injected through the Lombok all-args constructor, so the
 * controller keeps no mutable state between requests.
 */
@RestController
@RequestMapping(value = "/api/message")
@Slf4j
@AllArgsConstructor
public class MessageController {

    private final TestCaseSearchService testCaseSearchService;
    private final MessageService messageService;
    private final MessageAnonymizationService messageAnonymizationService;
    private final GroovyScriptGeneratorService groovyScriptGeneratorService;
    /**
     * Supplies the current user's organization id, which most endpoints pass down to scope their
     * queries and updates.
     */
    private final UserSearchService userSearchService;
    /**
     * Used only by getTemporaryToken to resolve download tokens into an organization id and a
     * message id.
     */
    private final TemporaryTokenService temporaryTokenService;
    private final ResetMessageInterfacesForReinitializationDuringFirstRunService resetMessageInterfacesForReinitializationDuringFirstRunService;
    /**
     * Camel producer used only by group deletion to send test-run ids to the report generation
     * splitting route.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used only by testCorrelationIdInjection to write a placeholder correlation id into an
     * inbound message payload.
     */
    private final AggregationTestingCorrelationIdEnricher aggregationTestingCorrelationIdEnricher;

    /**
     * Backs every message read here, including the organization-scoped lookup inside the
     * permission check.
     */
    private final MessageSearchService messageSearchService;

    /**
     * Returns message with given id.
     *
     * @param messageId message id.
     * @param returnEncodedPayload whether a confidential payload should be returned encoded.
     * @return {@link ResponseDto} with the message.
     */
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageById(@PathVariable("id") String messageId,
                                      @RequestParam("returnEncodedPayload") boolean returnEncodedPayload) {
        log.debug("GET /api/message/{}?returnEncodedPayload={}", messageId, returnEncodedPayload);
        // The lookup is scoped to the caller's organization, so a message that belongs to another
        // organization also comes back as null and hits the not-found error.
        Message message = messageSearchService.getWithPayloadByIdAndOrganizationId(messageId, userSearchService.retrieveOrganizationId());
        if (message == null) {
            log.error("Message with id " + messageId + " wasn't found!");
            throw new IllegalArgumentException("Message with id " + messageId + " wasn't found!");
        }
        BlobStoreEntry messagePayloadEntry = message.getPayloadEntry();
        if (messagePayloadEntry == null) {
            // The log names the payload id while the thrown error names the message id, so the two
            // texts differ for the same failure.
            log.error("BlobStoreEntry with id " + message.getPayloadId() + " wasn't found!");
            throw new IllegalArgumentException("Payload for Message with id " + messageId + " wasn't found!");
        }
        // Properties are parsed before any encoding because EncodingUtils.encodePayload receives
        // message.getMessageProperties() as input.
        message.parseMessageProperties();

        // The result of this role check is reused below, both for the encoding decision and as the
        // irtSensitivePayloadViewer custom property in every response branch.
        boolean irtSensitivePayloadViewer = isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        // Encoding applies only to confidential messages. A caller without the sensitive role
        // always gets the payload encoded, and a caller with the role gets it encoded only when
        // returnEncodedPayload is true. Example: confidential message, role granted, flag false
        // gives true && (false || false), which is false, so the payload is returned unencoded.
        boolean encodePayload = message.isHasConfidentialData() && (!irtSensitivePayloadViewer || returnEncodedPayload);
        if (encodePayload) {
            try {
                EncodingUtils.encodePayload(messagePayloadEntry, message.getMessageProperties());
            } catch (Exception ex) {
                log.error("Cannot encode payload: ", ex);
                // When encoding fails, the payload entry is removed from the message so that the
                // unencoded content is not returned. The response is non-editable and carries the
                // exception text under encodePayloadError.
                message.setPayloadEntry(null);
                return ResponseDto.create().data(message).editable(false).customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer)).customProperty("encodePayloadError", ExceptionUtils.getMessage(ex));
            }
        }
        // The string form is produced before the raw payload is cleared, so the data sent back
        // holds the converted text rather than the raw content.
        messagePayloadEntry.strigifyAndTruncatePayload();
        messagePayloadEntry.clearPayload();
        // The response is editable only when the payload was not encoded and the caller holds one
        // of the four write roles. Once encoding applies, even an admin gets false.
        return ResponseDto.create().data(message)
            .editable(
                !encodePayload
                    && (AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")
                )
            )
            .customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer));
    }

    /**
     * Returns messages found according to the search request.
     *
     * @param messagesRequest {@link MessagesSearchRequestV1}.
     * @return {@link ResponseDto} with the found messages.
     */
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchMessages(@RequestBody MessagesSearchRequestV1 messagesRequest) {
        log.debug("GET /api/message/search Request Body: {}", messagesRequest);
        // The caller's organization id is passed into the criteria conversion, so the search runs
        // within that organization.
        return ResponseDto.create().data(
            messageSearchService.searchByCriteria(messagesRequest.toMessageSearchCriteria(userSearchService.retrieveOrganizationId()))
        );
    }

    /**
     * Performs filtering of messages.
     *
     * @param messageFilterRequest {@link MessageFilterRequest} contains the information from the filter request.
     *
     * @return {@link ResponseDto} with the messages which matched the filter.
     */
    @PostMapping(value = "/filter", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessagesByFilter(@RequestBody MessageFilterRequest messageFilterRequest) {
        log.debug("GET /api/message/filter Request Body: {}", messageFilterRequest);
        // Like search, the filter is built together with the caller's organization id before it
        // reaches the search service.
        return ResponseDto.create().data(
            messageSearchService.getMessagesByFilter(messageFilterRequest.toMessageFilter(userSearchService.retrieveOrganizationId()))
        );
    }

    /**
     * Allows to delete messages by group id. Reports of affected test runs are sent for rebuilding.
     *
     * @param deleteMessagesRequest {@link DeleteMessagesRequest}. Contains the information about group and messages which should be removed from there.
     * @return {@link ResponseDto} with simple message.
     */
    @DeleteMapping(value = "/delete-by-group", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTManager",
        "ROLE_IRTConfigurator"
    })
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteMessagesByGroupId(@RequestBody DeleteMessagesRequest deleteMessagesRequest) {
        log.debug("DELETE /api/message/delete-by-group. Body: {}", deleteMessagesRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Besides performing the removal, the service returns the ids of test runs whose reports
        // must be rebuilt.
        DeleteMessagesResponse deleteMessagesResponse = messageService.removeMessagesByGroupId(deleteMessagesRequest, organizationId);
        // Nothing is sent when that list is null or empty, because CollectionUtils.isNotEmpty
        // treats null as empty.
        if (CollectionUtils.isNotEmpty(deleteMessagesResponse.getTestRunIdsForReportRebuilding())) {
            Map<String, Object> headers = new HashMap<>();
            // The organization id travels as a Camel header because the message body carries only
            // the list of test-run ids.
            headers.put("organizationId", organizationId);

            // The send happens after removeMessagesByGroupId has already returned, so report
            // rebuilding always follows the deletion.
            producerTemplate.sendBodyAndHeaders(
                Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.sourceChannel,
                deleteMessagesResponse.getTestRunIdsForReportRebuilding(),
                headers
            );
        }

        return ResponseDto.create().message("Messages were successfully deleted.");
    }

    /**
     * Copies all messages with the same message group to linked test cases.
     *
     * @param request copy messages request.
     * @return {@link ResponseDto} with simple message which confirms that all messages were copied successfully.
     */
    @PostMapping(value = "/copy-to-test-cases", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager",
        "ROLE_IRTConfigurator"
    })
    public ResponseDto copyMessageGroupToTestCases(@RequestBody CopyMessagesRequest request) {
        log.debug("POST /api/message/copy-to-test-cases: {}", request);
        // The confirmation text is returned whenever the service call completes without throwing;
        // no count or result is checked.
        messageService.copyMessagesByGroupIdToTestCases(request, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Messages are successfully copied.");
    }

    /**
     * Updates Pro interface metadata of messages.
     *
     * @param request UpdateInterfaceMetadataRequest
     * @return {@link ResponseDto} with the number of updated messages.
     */
    @PostMapping(value = "/update-pro-interface-metadata", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager",
        "ROLE_IRTConfigurator"
    })
    public ResponseDto updateProInterfaceMetadata(@RequestBody UpdateInterfaceMetadataRequest request) {
        log.debug("POST /api/message/update-pro-interface-metadata: Request Body: {}", request);
        // The service returns how many messages changed. For example, 3 yields "Metadata of 3
        // messages was successfully updated.".
        int countOfChanged = messageService.updateProInterfaceMetadata(request, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message(format("Metadata of %d messages was successfully updated.", countOfChanged));
    }

    /**
     * Updates CPI interface metadata of messages.
     *
     * @param request UpdateInterfaceMetadataRequest
     * @return {@link ResponseDto} with the number of updated messages.
     */
    @PostMapping(value = "/update-cpi-interface-metadata", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager",
        "ROLE_IRTConfigurator"
    })
    public ResponseDto updateCpiInterfaceMetadata(@RequestBody UpdateInterfaceMetadataRequest request) {
        log.debug("POST /api/message/update-cpi-interface-metadata: Request Body: {}", request);
        // Same flow as the Pro variant, except that the CPI update method of the service produces
        // the count.
        int countOfChanged = messageService.updateCpiInterfaceMetadata(request, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message(format("Metadata of %d messages was successfully updated.", countOfChanged));
    }

    /**
     * Uploads payload to existing message
     *
     * @param messageId id of message
     * @param payload   payload bytes
     * @return {@link ResponseDto} with the upload result
     * @throws IOException if the payload cannot be read
     */
    @PostMapping(value = "/{id}/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto uploadMessagePayload(@PathVariable("id") String messageId,
                                            @RequestPart("payload") MultipartFile payload) throws IOException {
        log.debug("POST /api/message/{}/upload", messageId);
        return ResponseDto.create().data(
            messageService.uploadMessagePayload(messageId, payload.getBytes(), userSearchService.retrieveOrganizationId())
        );
    }

    /**
     * Updates a message within the caller's organization. The boolean from the service chooses
     * between the updated text and the no-changes text, and neither case is an error.
     */
    @PutMapping(value = "/{id}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateMessage(@PathVariable("id") String messageId, @RequestBody UpdateMessageRequest request) {
        log.debug("PUT /api/message/{}, ", messageId);
        boolean isChanged = messageService.updateMessage(messageId, request, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message(
            isChanged ?
                "Message was successfully updated!" : "No changes were identified."
        );
    }

    @GetMapping(value = "/{id}/changelog", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageChangeLog(@PathVariable("id") String messageId) {
        log.debug("GET /api/message/{}/changelog", messageId);
        return null;
    }

    /**
     * Anonymize message payload with given mappings for properties.
     *
     * @param id                    id of the message to anonymize.
     * @param messageMappingObjects objects which are responsible for anonymization.
     * @return {@link ResponseDto} with the diff report against the original message and the error messages.
     */
    @PostMapping(value = "/{id}/anonymize", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto anonymizeMessage(@PathVariable("id") String id, @RequestBody List<MessageMappingObject> messageMappingObjects) {
        log.debug("POST /api/message/{}/anonymize. Request Body: {}", id, messageMappingObjects);
        // The pair's left side is the diff report and becomes data. The right side, the error
        // list, is added as a separate errorMessages entry on the same response.
        MutablePair<DiffReport, List<String>> result = messageAnonymizationService.anonymizeMessageAndCompareWithOriginal(id, messageMappingObjects, userSearchService.retrieveOrganizationId());
        ResponseDto responseDto = ResponseDto.create().data(result.getLeft());
        responseDto.put("errorMessages", result.getRight());
        return responseDto;
    }

    /**
     * Test anonymization of given string, using given mappings objects.
     *
     * @param testMessageMappingFunctionRequest contains payload which should be anonymized and mapping objects.
     * @return {@link ResponseDto} with the anonymized string and the error messages.
     */
    @PostMapping(value = "/test-mapping-function", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testMessageMappingFunction(@RequestBody TestMessageMappingFunctionRequest
                                                      testMessageMappingFunctionRequest) {
        log.debug("POST /api/message/test-mapping-function. Request Body: {}", testMessageMappingFunctionRequest);
        // Same pair handling as anonymizeMessage, but the left side is the anonymized string
        // rather than a diff report.
        MutablePair<String, List<String>> result = messageAnonymizationService.anonymizeString(testMessageMappingFunctionRequest, userSearchService.retrieveOrganizationId());
        ResponseDto responseDto = ResponseDto.create().data(result.getLeft());
        responseDto.put("errorMessages", result.getRight());
        return responseDto;
    }

    /**
     * Check inbound message correlation id injection.
     *
     * @param messageId id of the message to check.
     * @return ResponseDto with the inbound message payload in which a test correlation id was injected.
     */
    @PostMapping(value = "/{id}/test-correlation-id-injection", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testCorrelationIdInjection(@PathVariable("id") String messageId) {
        log.debug("POST /api/message/{}/test-correlation-id-injection", messageId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The permission check does its own organization-scoped lookup and rejects unknown
        // messages, as well as confidential ones for users without the sensitive role. This
        // happens before the message is loaded again here.
        checkIfUserHasPermissionsForMessage(messageId, organizationId);
        Message message = messageSearchService.getWithPayloadByIdAndOrganizationId(messageId, organizationId);
        if (message == null) {
            throw new IllegalArgumentException(String.format("Message with id %s wasn't found", messageId));
        }
        // A test case link is required because the test configuration is reached only through the
        // test case's linked test objects.
        if (message.getTestCaseId() == null) {
            throw new IllegalArgumentException(String.format("Message with id %s is not linked with the test case", messageId));
        }
        List<IntegrationObject> linkedTestObjects = testCaseSearchService.getLinkedTestObjects(message.getTestCaseId(), organizationId);
        // This uses the collections4 variant of CollectionUtils, and its isEmpty also treats a
        // null list as empty.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(linkedTestObjects)) {
            throw new IllegalStateException(String.format(
                "Linked test objects were not found for test case %s, it's not possible to find test configuration",
                message.getTestCaseId()
            ));
        }

        // just take the first found test configuration

        IntegrationObject integrationObjectToCheck = linkedTestObjects.get(0);
        // Only the first object's configuration is examined, so if it lacks aggregation settings
        // the call fails even when a later linked object has them.
        IntegrationObject.TestConfiguration testConfigurationFoundIntegrationObject = integrationObjectToCheck.getTestConfiguration();
        if (testConfigurationFoundIntegrationObject != null && testConfigurationFoundIntegrationObject.isHasAggregationSettings()) {
            // The literal placeholder TEST_CORRELATION_ID is injected into the message's own
            // payload entry, and the response returns that same entry's stringified payload after
            // injection.
            aggregationTestingCorrelationIdEnricher.injectAggregationCorrelationIdToTheInboundMessagePayload(
                message,
                message.getPayloadEntry(),
                testConfigurationFoundIntegrationObject.getAggregationSettings(),
                "TEST_CORRELATION_ID"
            );
            return ResponseDto.create().data(message.getPayloadEntry().getStringifiedPayload());
        }
        // Reached when the configuration is null or has no aggregation settings. The message names
        // the object's title, agent system id and id so that it can be located.
        throw new IllegalStateException(
            format(
                "Aggregation settings are not configured in the test configuration of resolved test integration object %s (systemId: %s, id: %s).",
                integrationObjectToCheck.getObjectData().getTitle(),
                integrationObjectToCheck.getAgentSystemId(),
                integrationObjectToCheck.getId()
            )
        );
    }

    /**
     * Resets message interfaces so that they are reinitialized during the first run.
     *
     * @param request Reset Message Interfaces For Reinitialization During First Run Request
     * @return {@link ResponseDto} with simple message.
     */
    @PostMapping(value = "/reset-interfaces-for-reinitialization-during-first-run", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager",
        "ROLE_IRTConfigurator"
    })
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resetMessageInterfacesForReinitializationDuringFirstRun(@RequestBody ResetMessageInterfacesForReinitializationDuringFirstRunRequest request) {
        log.debug("POST /api/message/reset-interfaces-for-reinitialization-during-first-run, request body: {}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        // doReset returns the number of updated messages, and that number is echoed back in the
        // response text.
        int countOfUpdatedMessages = resetMessageInterfacesForReinitializationDuringFirstRunService.doReset(request, organizationId, true);
        return ResponseDto.create().message(String.format("Operation is finished. %d messages were updated.", countOfUpdatedMessages));
    }

    /**
     * Downloads a generated Groovy script for the message named in a temporary token. The token,
     * not the session, supplies both the message id and the organization id.
     */
    @GetMapping(value = "/groovy-script/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildGroovyScript(@PathVariable("tokenId") String tokenId, HttpServletResponse httpServletResponse) throws IOException {
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = getTemporaryToken(tokenId);
        String messageId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();
        // Runs before script generation and throws ApplicationException when the message is
        // missing in the token's organization, or is confidential and the sensitive role is
        // absent.
        checkIfUserHasPermissionsForMessage(messageId, organizationId);
        String generatedGroovyScript = groovyScriptGeneratorService.buildScriptForMessage(messageId);

        String headerKey = "Content-Disposition";
        // The file name is the message id, so id m42 produces attachment; filename="m42.groovy".
        String headerValue = format("attachment; filename=\"%s.groovy\"", messageId);
        httpServletResponse.setHeader(headerKey, headerValue);
        // The script text is encoded as UTF-8 bytes for the octet-stream body.
        return generatedGroovyScript.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Follows the same token and permission flow as buildGroovyScript, but returns JSON test data
     * built from the loaded message.
     */
    @GetMapping(value = "/test-data/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildTestData(@PathVariable("tokenId") String tokenId, HttpServletResponse httpServletResponse) throws IOException {
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = getTemporaryToken(tokenId);
        String messageId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();
        checkIfUserHasPermissionsForMessage(messageId, organizationId);

        // This load is by id alone; the organization was already checked by the permission call
        // just above.
        Message message = messageSearchService.getWithPayloadById(messageId);
        if (message == null) {
            throw new ApplicationException(format("Cannot find message with id %s", messageId));
        }

        byte[] testDataForMessage = groovyScriptGeneratorService.buildTestDataForMessage(message);

        String headerKey = "Content-Disposition";
        // The file name comes from the model step id in the message's deserialized additional
        // data. For example, step7 produces step7.json.
        String headerValue = format("attachment; filename=\"%s.json\"", message.getDeserializedAdditionalData().getModelStepId());
        httpServletResponse.setHeader(headerKey, headerValue);
        return testDataForMessage;
    }

    /**
     * Validates the token against the ORGANIZATION_ID_AND_OBJECT_ID_TOKEN type and casts the
     * result to the matching token class.
     */
    private OrganizationIdAndObjectIdTemporaryToken getTemporaryToken(String tokenId) {
        return (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(tokenId, TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN);
    }

    /**
     * Signals both failure cases by throwing ApplicationException rather than returning a flag, so
     * callers invoke it before doing any work.
     */
    private void checkIfUserHasPermissionsForMessage(String messageId, String organizationId) {
        Message message = messageSearchService.getWithPayloadByIdAndOrganizationId(
            messageId,
            organizationId
        );
        if (message == null) {
            throw new ApplicationException(format("Cannot find message with id %s", messageId));
        }

        // Non-confidential messages pass for any caller, while confidential ones require
        // ROLE_IRTSensitivePayloadViewer.
        if (message.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
            throw new ApplicationException("This operation is allowed only for users having IRTSensitivePayloadViewer role");
        }
    }

}
