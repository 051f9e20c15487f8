/*
 * Manages an organization's anonymization variables, held as a map of string names to string
 * values. The JSON read returns the map with an editable flag, a download endpoint returns them as
 * a CSV file, and two write endpoints add or update them from an uploaded file or from a JSON map.
 * The download is keyed by a temporary single-value token rather than the user session. When
 * nothing is stored, it falls back to an example CSV bundled on the classpath.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.SingleValueTemporaryToken;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.testcase.anonymization.AnonymizationVariablesService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static org.apache.commons.io.IOUtils.closeQuietly;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping(value = "/api/anonymization-variables")
public class AnonymizationVariablesController {

    private final AnonymizationVariablesService anonymizationVariablesService;

    private final UserSearchService userSearchService;

    private final Resource anonymizationVariablesExample;

    private final TemporaryTokenService temporaryTokenService;

    public AnonymizationVariablesController(
        AnonymizationVariablesService anonymizationVariablesService,
        UserSearchService userSearchService,
        @Value("classpath:AnonymizationVariablesExample.csv") Resource anonymizationVariablesExample,
        TemporaryTokenService temporaryTokenService
    ) {
        this.anonymizationVariablesService = anonymizationVariablesService;
        this.userSearchService = userSearchService;
        this.anonymizationVariablesExample = anonymizationVariablesExample;
        this.temporaryTokenService = temporaryTokenService;
    }

    @GetMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAnonymizationVariables() {

        log.debug("GET /api/anonymization-variables");

        // The map is returned as is; the editable flag below is true for exactly the four roles
        // that @Secured allows on the two write endpoints.
        Map<String, String> anonymizationVariables = anonymizationVariablesService.getAnonymizationVariables(
            userSearchService.retrieveOrganizationId(),
            false
        );

        return ResponseDto
            .create()
            .data(anonymizationVariables)
            .editable(
                isAuthorityGranted("ROLE_IRTAdmin")
                    || isAuthorityGranted("ROLE_IRTOperator")
                    || isAuthorityGranted("ROLE_IRTManager")
                    || isAuthorityGranted("ROLE_IRTApplicationManager")
            );
    }

    /**
     * No role check and no organization from the session: access depends only on the token id in
     * the path.
     */
    @GetMapping(value = "/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getAnonymizationVariablesPayload(@PathVariable("tokenId") String tokenId, HttpServletResponse httpServletResponse) throws Exception {

        // The cast relies on the token having been validated as SINGLE_VALUE_TOKEN; the token's
        // stored value is the only key handed to the file lookup below.
        SingleValueTemporaryToken temporaryToken = (SingleValueTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(
            tokenId,
            TemporaryTokenType.SINGLE_VALUE_TOKEN
        );

        byte[] response = anonymizationVariablesService.getAnonymizationVariablesFile(
            temporaryToken.getValue(),
            false
        );
        String attachmentName = "AnonymizationVariable.csv";

        // nothing stored yet: hand out the bundled example file instead
        if (ArrayUtils.isEmpty(response)) {
            // ArrayUtils.isEmpty is true for both null and a zero-length array, so either case
            // switches both the bytes and the file name to the example, letting the client tell
            // the two downloads apart by name.
            attachmentName = "AnonymizationVariableExample.csv";
            InputStream inputStream = null;

            try {
                inputStream = anonymizationVariablesExample.getInputStream();
                // The number of bytes read is whatever available() reports for the classpath
                // stream.
                response = IOUtils.readFully(inputStream, inputStream.available());
            } finally {
                // closeQuietly accepts null, so the finally block also copes with getInputStream
                // throwing before the stream was assigned.
                closeQuietly(inputStream);
            }
        }

        String headerKey = "Content-Disposition";
        // The file name is quoted, giving for example attachment;
        // filename="AnonymizationVariable.csv", so a browser saves the returned bytes as a
        // download under that name.
        String headerValue = String.format("attachment; filename=\"%s\"", attachmentName);
        httpServletResponse.setHeader(headerKey, headerValue);

        return response;
    }

    @PostMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto addOrUpdateAnonymizationVariables(@RequestPart("payload") MultipartFile payload) throws Exception {

        log.debug("POST /api/anonymization-variable");

        // The raw upload is passed as bytes with the organization id first; the table endpoint
        // uses the other overload, which takes the map first and the organization second.
        anonymizationVariablesService.uploadAnonymizationVariables(
            userSearchService.retrieveOrganizationId(),
            payload.getBytes()
        );

        return ResponseDto
            .create()
            .message("Anonymization variables were successfully added/updated");
    }

    @PostMapping(value = "/from-table", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto updateAnonymizationVariablesFromTable(@RequestBody Map<String, String> anonymizationVariables) {
        log.debug("POST /api/anonymization-variables/from-table: {}", anonymizationVariables);
        // Takes the edited table as a JSON object of names to values, with the same role set and
        // the same reply message as the file upload.
        anonymizationVariablesService.uploadAnonymizationVariables(
            anonymizationVariables,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
            .create()
            .message("Anonymization variables were successfully added/updated");
    }
}
