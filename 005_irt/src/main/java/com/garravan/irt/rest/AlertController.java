/*
 * Exposes the caller's organization's alerts over REST. Clients can read single alerts and
 * attachments, search by consumer, update alerts, attachments and statuses, resend the related CPI
 * message and send notifications by hand. Every handler resolves the organization id from the user
 * search service and passes it to the alert, search, consumer or CPI support-tool service, which
 * does the work. Write endpoints are limited by @Secured to admins and support-tool operators or
 * managers. The three read endpoints have no role check here; instead they return flags such as
 * canManageAlerts, computed from the caller's authorities, that tell the client which actions to
 * offer.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.AlertsSearchRequest;
import com.garravan.irt.common.dto.request.UpdateAlertsStatusRequest;
import com.garravan.irt.common.dto.request.UpdateAttachmentRequest;
import com.garravan.irt.common.dto.response.AlertsSearchResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.dto.AlertAttachment;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.supporttool.AlertService;
import com.garravan.irt.service.supporttool.ConsumerService;
import com.garravan.irt.service.supporttool.CpiSupportToolService;
import com.garravan.irt.service.supporttool.dto.ResendCpiMessageResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static java.lang.String.format;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/alert")
@RequiredArgsConstructor
public class AlertController {

    /**
     * Used only by the search endpoint, to resolve the consumer the search is filtered by.
     */
    private final ConsumerService consumerService;

    private final AlertService alertService;

    private final AlertSearchService alertSearchService;

    private final UserSearchService userSearchService;

    /**
     * Used only for resending CPI messages.
     */
    private final CpiSupportToolService cpiSupportToolService;

    @GetMapping(path = "/{alertId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAlertById(@PathVariable("alertId") String alertId) {
        log.info("GET /api/alert/{}", alertId);

        // The lookup is scoped by the caller's organization, and its result goes into the response
        // data as returned.
        Alert alert = alertSearchService.getAlertById(alertId, userSearchService.retrieveOrganizationId(), true);

        log.info("GET /api/alert/{} successfully finished: {}", alertId, alert);

        // The flags describe the current user, not the alert. canManageAlerts and canManageRules
        // are true for the same three roles that @Secured allows on the write endpoints, and
        // canCreateTicket for admins and DevOps operators or managers. For example, a user holding
        // only ROLE_IRTDevOpsManager gets false, false, true.
        return ResponseDto.create()
                .data(alert)
                .customProperty(
                        "canManageAlerts",
                        (
                                isAuthorityGranted("ROLE_IRTAdmin")
                                        || isAuthorityGranted("ROLE_IRTSupportToolOperator")
                                        || isAuthorityGranted("ROLE_IRTSupportToolManager")
                        )
                )
                .customProperty(
                        "canManageRules",
                        (
                                isAuthorityGranted("ROLE_IRTAdmin")
                                        || isAuthorityGranted("ROLE_IRTSupportToolOperator")
                                        || isAuthorityGranted("ROLE_IRTSupportToolManager")
                        )
                )
                .customProperty(
                        "canCreateTicket",
                        (
                                isAuthorityGranted("ROLE_IRTAdmin")
                                        || isAuthorityGranted("ROLE_IRTDevOpsOperator")
                                        || isAuthorityGranted("ROLE_IRTDevOpsManager")
                        )
                );
    }

    /**
     * The body is a full Alert, and that same object is echoed back as response data after the
     * service call, so the reply shows whatever state the service left on it.
     */
    @PutMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    public ResponseDto updateAlert(@RequestBody Alert alert) {
        log.info("PUT /api/alert {}", alert);

        alertService.updateAlert(alert, userSearchService.retrieveOrganizationId());

        log.info("PUT /api/alert successfully finished: {}", alert);

        return ResponseDto.create()
                .message("Alert was successfully updated")
                .data(alert);
    }

    @PostMapping(path = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchAlerts(@RequestBody AlertsSearchRequest alertsSearchRequest) {
        log.info("POST /api/alert/search {}", alertsSearchRequest);

        String organizationId = userSearchService.retrieveOrganizationId();
        // Looked up by the consumer id from the request together with the caller's organization; a
        // null result stops the search with an ApplicationException naming that id.
        Consumer consumer = consumerService.getByIdAndOrganizationId(
                alertsSearchRequest.getConsumerId(),
                organizationId
        );
        if (consumer == null) {
            throw new ApplicationException(format("Cannot find consumer with id %s", alertsSearchRequest.getConsumerId()));
        }
        // The search receives the resolved Consumer object rather than the raw id, plus the
        // organization id.
        AlertsSearchResult alertsSearchResult = alertService.getAlertsByFilter(alertsSearchRequest, consumer, organizationId);

        log.info("POST /api/alert/search {} successfully finished", alertsSearchRequest);

        return ResponseDto.create()
                .data(alertsSearchResult)
                .customProperty(
                        "canManageAlerts",
                        (
                                isAuthorityGranted("ROLE_IRTAdmin")
                                        || isAuthorityGranted("ROLE_IRTSupportToolOperator")
                                        || isAuthorityGranted("ROLE_IRTSupportToolManager")
                        )
                );
    }

    @PostMapping(value = "/{alertId}/resend-cpi-message", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    public ResponseDto resendCpiMessage(@PathVariable("alertId") String alertId) throws Exception {
        log.debug("POST /api/alert{}/resend-cpi-message", alertId);

        // The alert id from the path and the organization are all the service gets; any exception
        // it throws propagates, since the handler declares throws Exception.
        ResendCpiMessageResponse resendCpiMessageResponse = cpiSupportToolService.resendMessage(alertId, userSearchService.retrieveOrganizationId());

        log.debug("POST /api/alert{}/resend-cpi-message successfully finished", alertId);

        // The service's ResendCpiMessageResponse is returned unchanged as data, with no message.
        return ResponseDto.create()
                .data(resendCpiMessageResponse);
    }

    @GetMapping(path = "/{alertId}/attachment/{attachmentId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAttachmentById(
            @PathVariable("alertId") String alertId,
            @PathVariable("attachmentId") String attachmentId
    ) {
        log.info("GET /api/alert/{}/attachment/{}", alertId, attachmentId);

        // Works as an organization check, because the attachment lookup below takes only the alert
        // and attachment ids. The alert is fetched within the caller's organization first, and a
        // null result ends the request with an ApplicationException.
        Alert alert = alertSearchService.getAlertById(alertId, userSearchService.retrieveOrganizationId(), true);
        if (alert == null) {
            throw new ApplicationException(format("Cannot find alert with id %s", alertId));
        }

        // Reached only once the alert has been found for the caller's organization.
        AlertAttachment attachment = alertSearchService.getAlertAttachmentWithoutPayloadById(alertId, attachmentId);

        return ResponseDto.create()
                .data(attachment)
                .customProperty(
                        "canManageAlerts",
                        isAuthorityGranted("ROLE_IRTAdmin")
                                || isAuthorityGranted("ROLE_IRTSupportToolOperator")
                                || isAuthorityGranted("ROLE_IRTSupportToolManager")
                );
    }

    @PutMapping(value = "/{alertId}/attachment/update", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateAttachment(
            @PathVariable("alertId") String alertId,
            @RequestBody UpdateAttachmentRequest updateAttachmentRequest
    ) {
        log.debug("PUT /api/alert/{}/attachment/update, RequestBody {}", alertId, updateAttachmentRequest);

        // The service reports whether anything actually changed, and only the message depends on
        // it. An unchanged request still gets 200 with "No changes were identified."
        boolean isChanged = alertService.updateAttachment(alertId, updateAttachmentRequest, userSearchService.retrieveOrganizationId());

        return ResponseDto.create()
                .message(isChanged ? "Attachment was successfully updated!" : "No changes were identified.");
    }

    /**
     * Expects a multipart form with one part named payload. The attachment is identified only by
     * the old attachment id in the path, and the organization is passed to the service alongside
     * it.
     */
    @PostMapping(value = "/attachment/upload/{oldAttachmentId}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto uploadAttachmentPayload(
            @PathVariable("oldAttachmentId") String oldAttachmentId,
            @RequestPart("payload") MultipartFile payload
    ) throws IOException {
        log.debug("POST /api/alert/attachment/upload/{}", oldAttachmentId);

        // getBytes reads the whole uploaded file into memory, and an IOException from it
        // propagates out of the handler; the AlertAttachment the service returns becomes the
        // response data.
        AlertAttachment attachment = alertService.uploadAttachmentPayload(
                payload.getBytes(),
                oldAttachmentId,
                userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create()
                .data(attachment);
    }

    @PutMapping(value = "/status", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateAlertsStatus(@RequestBody UpdateAlertsStatusRequest updateAlertsStatusRequest) {
        log.debug("POST /api/alert/status. Request body: {}", updateAlertsStatusRequest);
        // Only the id list and the target status are taken from the request, and one status is
        // passed for the whole list.
        alertService.updateAlertsStatus(
                updateAlertsStatusRequest.getAlertIds(),
                updateAlertsStatusRequest.getAlertStatus(),
                userSearchService.retrieveOrganizationId()
        );
        // The reply carries no count: success is reported whenever the service call returns
        // without throwing.
        return ResponseDto.create().message("Alerts were successfully updated");
    }

    @PostMapping(value = "/send-notifications-manually", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto sendNotificationsManually(@RequestBody List<String> alertIds) {
        log.debug("POST /api/alert/send-notifications-manually. Request body: {}", alertIds);
        // The body is a bare JSON array of alert ids, and the fixed reply message is sent whenever
        // this call returns without throwing.
        alertService.sendNotificationsManually(alertIds, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("All notifications were sent");
    }
}
