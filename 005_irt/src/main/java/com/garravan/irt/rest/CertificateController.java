/*
 * Lists, creates and deletes certificates for the caller's organization through
 * CertificateService. Each handler fetches the organization id from UserSearchService on every
 * call and passes it alongside the request data. Listing carries no @Secured restriction. Creating
 * and deleting require ROLE_IRTAdmin or ROLE_IRTAgentManager, which is a narrower role set than
 * the configurator roles used by the other controllers here.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.CreateCertificateRequest;
import com.garravan.irt.common.dto.response.CertificateDto;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.CertificateService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/certificate")
@Slf4j
@AllArgsConstructor
public class CertificateController {

    private final CertificateService certificateService;
    private final UserSearchService userSearchService;

    @GetMapping(produces = "application/json")
    public ResponseDto getCertificates() {
        log.debug("GET /api/certificate");

        List<CertificateDto> certificateDtoList = certificateService.getAllCertificates(userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(certificateDtoList);
    }

    @PostMapping(produces = "application/json",
            consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto createCertificate(@RequestBody CreateCertificateRequest createCertificateRequest) {
        log.debug("POST /api/certificate. Request body: {}", createCertificateRequest);

        CertificateDto certificateDto = certificateService.createCertificate(createCertificateRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(certificateDto).message("Certificate was successfully created");
    }

    @DeleteMapping(path = "/{id}",
            produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto deleteCertificate(@PathVariable("id") String id) {
        log.debug("DELETE /api/certificate/{}", id);

        // The organization id goes with the certificate id, so the service can scope the delete to
        // the caller's organization.
        certificateService.deleteCertificate(id, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Certificate was successfully deleted");
    }
}
