/*
 * Manages a per-organization encoding determination rules document. A GET reports whether the
 * caller may edit it, a POST uploads a new file as raw bytes, and a download endpoint returns the
 * stored bytes as a JSON attachment. The upload and the download scope their service calls by the
 * organization id from the user service.
 */
package com.garravan.irt.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/encoding-determination-rules")
@RequiredArgsConstructor
public class EncodingDeterminationRulesController {

    private final EncodingDeterminationService encodingDeterminationService;
    private final UserSearchService userSearchService;

    @GetMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getEncodingDeterminationRules() {
        log.debug("GET /api/encoding-determination-rules");
        // Returns no rules data, only the editable flag. The flag is true when the caller holds
        // any one of the four listed roles, and the same four roles guard the upload below.
        return ResponseDto.create()
            .editable(isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTOperator") || isAuthorityGranted("ROLE_IRTManager") || isAuthorityGranted("ROLE_IRTApplicationManager"));
    }

    @PostMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto uploadEncodingDeterminationRules(@RequestPart("payload") MultipartFile payload) throws Exception {
        log.debug("POST /api/encoding-determination-rules");
        String organizationId = userSearchService.retrieveOrganizationId();
        encodingDeterminationService.uploadEncodingDeterminationRules(payload.getBytes(), organizationId);
        return ResponseDto.create().message("Encoding determination rules were successfully uploaded");
    }

    @GetMapping(path = "/download", produces = APPLICATION_OCTET_STREAM_VALUE)
    public byte[] downloadEncodingDeterminationRules(HttpServletResponse httpServletResponse) {
        byte[] encodingDeterminationRulesPayload = encodingDeterminationService.getEncodingDeterminationRulesPayload(userSearchService.retrieveOrganizationId());
        // The header is set before the bytes are returned, and Spring writes the body after the
        // method returns, so the file is offered under the fixed name
        // encoding-determination-rules.json.
        httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"encoding-determination-rules.json\"");
        return encodingDeterminationRulesPayload;
    }
}
