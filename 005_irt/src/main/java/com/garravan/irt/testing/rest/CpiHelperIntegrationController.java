/*
 * A single POST endpoint passes a CPI helper request, with the caller's organization id, to the
 * integration service and returns the service's response as the data of a ResponseDto. The request
 * body is logged at debug level first, and the controller does no transformation of its own.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.dto.response.CpiHelperIntegrationResponse;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.cpihelper.CpiHelperIntegrationService;
import com.garravan.irt.testing.cpihelper.dto.CpiHelperIntegrationRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/cpi-helper-integration")
@AllArgsConstructor
public class CpiHelperIntegrationController {

    private final UserSearchService userSearchService;
    private final CpiHelperIntegrationService cpiHelperIntegrationService;

    /**
     * Because of the consumes setting, Spring rejects a request whose Content-Type is not JSON
     * with 415 before this method runs. The explicit OK status matches what Spring would send
     * anyway for a returned body.
     */
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getDataForCpiHelperIntegration(@RequestBody CpiHelperIntegrationRequest cpiHelperIntegrationRequest) {
        log.debug("POST /api/cpi-helper-integration. Request body: {}", cpiHelperIntegrationRequest);
        CpiHelperIntegrationResponse cpiHelperIntegrationResponse = cpiHelperIntegrationService.getDataForCpiHelperIntegration(cpiHelperIntegrationRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(cpiHelperIntegrationResponse);
    }

}
