/*
 * Exposes REST endpoints under /api/composite-landscape for searching, reading, creating,
 * updating, archiving and deleting composite landscapes, plus endpoints that run or build send
 * message requests tied to a landscape. Most handlers ask the user search service for the caller's
 * organization id or identity and pass it to the domain services, so the client does not supply
 * the organization. Create and update write server-side fields onto the incoming request body
 * before delegating, then trim the landscapes in the result before returning. Every response
 * except archive's is wrapped in ResponseDto, and some reads add edit or permission flags computed
 * from the caller's granted roles.
 */
package com.garravan.irt.devops.landscape.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.dto.SearchCompositeLandscapesRequest;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.CompositeLandscapeManagementService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.LandscapeDeletionService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewService;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.CreateCompositeLandscapeResponse;
import com.garravan.irt.devops.landscape.dto.response.UpdateCompositeLandscapeResponse;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.testingtool.SendMessageRequestManagementServiceFacade;
import com.garravan.irt.testingtool.SendMessageRequestSearchServiceFacade;
import com.garravan.irt.testingtool.SendMessageRequestSenderServiceFacade;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/api/composite-landscape")
public class CompositeLandscapeController {

  private final CompositeLandscapeSearchService compositeLandscapeSearchService;

  private final CompositeLandscapeManagementService compositeLandscapeManagementService;

  private final CompositeLandscapeOverviewService compositeLandscapeOverviewService;
  private final LandscapeDeletionService landscapeDeletionService;

  /**
   * Supplies the organization id, current user, user name and email used to scope calls; the
   * parameter mapping rules handler is the only one that does not consult it.
   */
  private final UserSearchService userSearchService;

  private final LandscapeAccessValidator landscapeAccessValidator;

  private final SendMessageRequestSenderServiceFacade sendMessageRequestSenderServiceFacade;

  private final SendMessageRequestSearchServiceFacade sendMessageRequestSearchServiceFacade;
  private final SendMessageRequestManagementServiceFacade sendMessageRequestManagementServiceFacade;

  private final LandscapeSearchService landscapeSearchService;

  @PostMapping(value = "/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  public ResponseDto searchCompositeLandscapes(@RequestBody SearchCompositeLandscapesRequest request) {
    log.debug("POST /api/composite-landscape/search");
    // The method carries no @Secured, so results are returned whatever the caller's roles are; the
    // roles only decide the editable flag, which is true for admin or landscape manager. The
    // organization id scopes the search to the caller's organization.
    return ResponseDto.create()
        .data(
            compositeLandscapeSearchService.searchCompositeLandscapes(request, userSearchService.retrieveOrganizationId(), false)
        ).editable(
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager")
        );
  }

  @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  public ResponseDto getCompositeLandscapeById(@PathVariable("id") String compositeLandscapeId) {
    log.debug("GET /api/composite-landscape/{}", compositeLandscapeId);
    CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
        compositeLandscapeId,
        userSearchService.retrieveOrganizationId(),
        false
    );
    // The landscape manager role and the broader admin/operator/manager group are passed to
    // UserPermissions as two separate flags. For example, a caller holding only ROLE_IRTOperator
    // yields (true, false), and a caller holding only ROLE_IRTLandscapeManager yields (false,
    // true).
    boolean landscapeManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager");
    boolean adminOrOperatorOrManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
        || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator")
        || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager");
    UserPermissions userPermissions = UserPermissions.initForCompositeLandscape(adminOrOperatorOrManager, landscapeManager);
    return ResponseDto.create().data(compositeLandscape).userPermissions(userPermissions);
  }

  @GetMapping(value = "/{landscapeId}/fetch-external-tickets", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager", "ROLE_IRTDevOpsOperator"})
  public ResponseDto runSendMessageRequestForExternalTicketsFetching(@PathVariable("landscapeId") String landscapeId) {
    log.debug("GET /api/composite-landscape/{}/fetch-external-tickets", landscapeId);
    // The landscape is looked up within the caller's organization, and the same organization id is
    // reused for the request lookup and the send, so all three steps stay in one organization.
    Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(
        landscapeId,
        userSearchService.retrieveOrganizationId(),
        false
    );
    // The checks run in a fixed order: a request id must be configured, that request must exist in
    // the caller's organization, and the user must be allowed to work with the landscape. The
    // first failing check throws ApplicationException, so nothing is sent.
    if (landscape.getFetchExternalTicketsSendMessageRequestId() == null) {
      throw new ApplicationException(String.format("There is no send message request configured in composite landscape: %s.", landscape.getName()));
    }
    if (sendMessageRequestSearchServiceFacade.getByIdAndOrganizationId(
        landscape.getFetchExternalTicketsSendMessageRequestId(),
        userSearchService.retrieveOrganizationId()
    ) == null) {
      throw new ApplicationException(String.format("The configured send message request was not found in composite Landscape :  %s.", landscape.getName()));
    }
    if (!landscapeAccessValidator.checkIfUserCanWorkWithLandscape(landscapeId)) {
      throw new ApplicationException("The user has no right to work with the composite landscape: %s", landscape.getName());
    }
    // The request is sent with false as the second argument. The returned SendMessageRequest is
    // read afterwards for its response payload.
    SendMessageRequest sendMessageRequest = sendMessageRequestSenderServiceFacade.sendMessageBySendMessageRequestId(
        landscape.getFetchExternalTicketsSendMessageRequestId(),
        false,
        userSearchService.retrieveOrganizationId()
    );
    // When the sent request has no response payload, responseBody stays null, so the response
    // carries null data while its message still reports success.
    String responseBody = null;
    if (sendMessageRequest.getResponsePayload() != null) {
      responseBody = sendMessageRequest.getResponsePayload().stringifyPayload().getStringifiedPayload();
    }
    return ResponseDto.create()
        .message("Send Message Request was run successfully")
        .data(responseBody);
  }

  @GetMapping(value = "/{templateId}/create-send-message-request-from-template", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager", "ROLE_IRTDevOpsOperator", "ROLE_IRTLandscapeManager"})
  public ResponseDto createSendMessageRequestFromTemplateId(@PathVariable("templateId") String templateId) {
    log.debug("GET /api/composite-landscape/{}/create-send-message-request-from-template", templateId);
    // Although mapped as GET, this handler calls the management facade to create a send message
    // request from the template in the caller's organization, and it returns the created object.
    SendMessageRequest sendMessageRequestFromTemplateId =
        sendMessageRequestManagementServiceFacade.createSendMessageRequestFromTemplateId(templateId, userSearchService.retrieveOrganizationId());
    return ResponseDto.create()
        .data(sendMessageRequestFromTemplateId);
  }


  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
  @ResponseStatus(HttpStatus.OK)
  public ResponseDto createCompositeLandscape(@RequestBody CreateCompositeLandscapeRequest request) {
    log.debug("POST /api/composite-landscape Request body: {}", request);
    AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
    // The new composite landscape id is generated here with a random UUID, which overwrites any id
    // sent in the body. Organization and requester are likewise taken from the current user and
    // overwrite anything the client sent.
    request.setNewCompositeLandscapeId(UUID.randomUUID().toString());
    request.setOrganizationId(currentUser.getOrganizationId());
    request.setRequestedBy(currentUser.getName());

    CreateCompositeLandscapeResponse createCompositeLandscapeResponse = compositeLandscapeManagementService.createCompositeLandscape(request, true);
    // The trim runs after the management service returns, so it shapes the landscapes placed in
    // the response rather than the input the service processed.
    Landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(createCompositeLandscapeResponse.getCreatedCompositeLandscape().getLandscapes());
    return ResponseDto.create().data(createCompositeLandscapeResponse);


  }

  @PutMapping(value = "/{id}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
  @ResponseStatus(HttpStatus.OK)
  public ResponseDto updateCompositeLandscape(@PathVariable("id") String compositeLandscapeId,
                                              @RequestBody UpdateCompositeLandscapeRequest request) {
    log.debug("PUT /api/composite-landscape/{} Request body: {}", compositeLandscapeId, request);
    AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

    // Organization and requester are set from the current user before the service call, which
    // overwrites any values sent in the body.
    request.setOrganizationId(currentUser.getOrganizationId());
    request.setRequestedBy(currentUser.getName());

    // The id from the path overwrites any id in the body, so the URL alone decides which composite
    // landscape is updated.
    request.setCompositeLandscapeId(compositeLandscapeId);
    UpdateCompositeLandscapeResponse updateCompositeLandscapeResponse = compositeLandscapeManagementService.updateCompositeLandscape(request, true);
    // As with creation, the trim applies to the landscapes of the updated composite returned by
    // the service, just before they are serialized.
    Landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(updateCompositeLandscapeResponse.getUpdatedCompositeLandscape().getLandscapes());
    return ResponseDto.create().data(updateCompositeLandscapeResponse);

  }

  @PutMapping("/archive/{id}")
  @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
  @ResponseStatus(HttpStatus.OK)
  public void archiveLandscape(@PathVariable String id) {
    log.debug("PUT /api/composite-landscape/archive/{}", id);
    // The local only gives a name to the false flag passed as the last argument. The handler
    // returns nothing, so a successful call sends 200 with an empty body.
    boolean batchMode = false;
    compositeLandscapeManagementService.archiveLandscape(
        id,
        userSearchService.retrieveCurrentUserName(),
        userSearchService.retrieveCurrentUserEmail(),
        userSearchService.retrieveOrganizationId(),
        batchMode
    );
  }

  @DeleteMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
  @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
  @ResponseStatus(HttpStatus.OK)
  public ResponseDto deleteCompositeLandscape(@PathVariable("id") String compositeLandscapeId) {
    log.debug("DELETE /api/composite-landscape/{}", compositeLandscapeId);
    // Deletion is scoped by the caller's organization id only; the response carries a confirmation
    // message and no data.
    landscapeDeletionService.deleteCompositeLandscape(compositeLandscapeId, userSearchService.retrieveOrganizationId());
    return ResponseDto.create().message("Composite landscape has been deleted");
  }

  @PostMapping(path = "/default-parameter-mapping-rules", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseDto generateDefaultParameterMappingRulesList(@RequestBody GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest request) {
    log.debug("POST /api/composite-landscape/default-parameter-mapping-rules Request Body: {}", request);
    return ResponseDto.create().data(
        compositeLandscapeManagementService.generateDefaultParameterMappingRules(request)
    );

  }

  @GetMapping(value = "/{id}/existent-tracked-objects-extended-info", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  public ResponseDto getExistentTrackedObjectsExtendedInfoList(@PathVariable("id") String compositeLandscapeId,
                                                               @RequestParam(name = "includePartnerDirectoryObjects", required = false, defaultValue = "false")
                                                               boolean includePartnerDirectoryObjects) {
    log.debug("GET /api/composite-landscape/{}/existent-tracked-objects-extended-info", compositeLandscapeId);
    boolean batchMode = false;
    // The organization id is fetched once and reused for both the lookup and the overview, so both
    // calls are scoped to the same organization. The batchMode false is likewise passed to both.
    String organizationId = userSearchService.retrieveOrganizationId();
    CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
        compositeLandscapeId,
        organizationId,
        batchMode
    );
    return ResponseDto.create().data(
        compositeLandscapeOverviewService.getCompositeLandscapeOverviewItems(
            compositeLandscape,
            includePartnerDirectoryObjects,
            organizationId,
            batchMode
        )
    );
  }

}
