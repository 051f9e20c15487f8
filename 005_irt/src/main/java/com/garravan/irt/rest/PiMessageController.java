/*
 * Offers two support actions, resend and cancel, on a PI message named by the alert id and agent
 * id in a JSON body. Both hand those ids and the current user's organization to
 * ProSupportToolService. Each logs the request at info level before the call and again after it
 * returns.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.PiMessageOperationRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.supporttool.ProSupportToolService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(value = "/api/pi-message")
@RequiredArgsConstructor
public class PiMessageController {

    private final ProSupportToolService proSupportToolService;
    private final UserSearchService userSearchService;

    @PostMapping(value = "/resend", consumes = "application/json;charset=UTF-8",
        produces = "application/json;charset=UTF-8")
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto resendMessage(@RequestBody PiMessageOperationRequest piMessageOperationRequest) {
        // The whole request object is logged through its toString before any work is done.
        log.info("POST /api/pi-message/resend {}", piMessageOperationRequest);
        // The organization comes from the logged-in user and not from the request body, while the
        // alert and agent ids are taken from the body as given.
        proSupportToolService.resendMessage(
            piMessageOperationRequest.getAlertId(),
            piMessageOperationRequest.getAgentId(),
            userSearchService.retrieveOrganizationId()
        );
        // This line is reached only if resendMessage returns normally; an exception skips it and
        // the reply message.
        log.info("POST /api/pi-message/resend {} successfully finished", piMessageOperationRequest);
        return ResponseDto.create().message("Message was sent again");
    }

    @PostMapping(value = "/cancel", consumes = "application/json;charset=UTF-8",
        produces = "application/json;charset=UTF-8")
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto cancelMessage(@RequestBody PiMessageOperationRequest piMessageOperationRequest) {
        log.info("POST /api/pi-message/cancel {}", piMessageOperationRequest);
        // Cancel gets the same three arguments in the same order as resend; only the service
        // method and the reply text differ.
        proSupportToolService.cancelMessage(
            piMessageOperationRequest.getAlertId(),
            piMessageOperationRequest.getAgentId(),
            userSearchService.retrieveOrganizationId()
        );
        log.info("POST /api/pi-message/cancel {} successfully finished", piMessageOperationRequest);
        return ResponseDto.create().message("Message was canceled");
    }

}
