/*
 * Issues temporary tokens through GET endpoints under /api/token. Each handler wraps one or more
 * identifiers, taken from the path or from the caller's organization via UserSearchService, in a
 * token object of the matching kind. It hands that token to
 * TemporaryTokenService.saveTemporaryToken and returns the result as ResponseDto data. The
 * comparison and ids-collection endpoints first run LicenseService's DevOps or documentation
 * license end-date check, so a failing check stops the request before any token is saved.
 */
package com.garravan.irt.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.ObjectsComparisonTemporaryToken;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.rest.token.SingleValueTemporaryToken;
import com.garravan.irt.rest.token.ValuesCollectionTemporaryToken;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.token.TemporaryTokenService;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/token")
@RequiredArgsConstructor
public class TemporaryTokenController {

    private final UserSearchService userSearchService;
    private final TemporaryTokenService temporaryTokenService;
    private final LicenseService licenseService;

    @GetMapping(value = "/generate-token-by-organization-id", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkByOrganizationId() {

        // The token holds only the caller's organization id, with no object id.
        SingleValueTemporaryToken temporaryToken = new SingleValueTemporaryToken(userSearchService.retrieveOrganizationId());

        return ResponseDto.create().data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }

    @GetMapping(value = "/generate-token-by-id/{id}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkByObjectId(@PathVariable("id") String objectId) {

        // The path id is stored as given, without the organization id, unlike the
        // organization-and-id endpoint below.
        SingleValueTemporaryToken temporaryToken = new SingleValueTemporaryToken(objectId);

        return ResponseDto.create().data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }

    @GetMapping(value = "/generate-token-by-organization-id-and-id/{id}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkByOrganizationIdAndObjectId(@PathVariable("id") String objectId) {

        OrganizationIdAndObjectIdTemporaryToken temporaryToken = new OrganizationIdAndObjectIdTemporaryToken(
            userSearchService.retrieveOrganizationId(),
            objectId
        );

        return ResponseDto.create().data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }

    @GetMapping(value = "/generate-token-for-objects-comparison/first-object/{firstObjectId}/second-object/{secondObjectId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkForObjectsComparison(@PathVariable("firstObjectId") String firstObjectId, @PathVariable("secondObjectId") String secondObjectId) {

        // The organization id is read once and reused for both the license check and the token, so
        // the two always refer to the same organization.
        String organizationId = userSearchService.retrieveOrganizationId();

        // The check runs before the token is built. Its boolean arguments are passed as true and
        // false, and LicenseService defines their meaning.
        licenseService.validateDevOpsOrDocumentationLicenseEndDate(organizationId, true, false);

        ObjectsComparisonTemporaryToken temporaryToken = new ObjectsComparisonTemporaryToken(organizationId, firstObjectId, secondObjectId);

        return ResponseDto.create().data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }

    @GetMapping(value = "/generate-token-by-ids-collection/{ids}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto generateTokenForTemporaryLinkByIdsCollection(@PathVariable("ids") String ids) {

        String organizationId = userSearchService.retrieveOrganizationId();

        licenseService.validateDevOpsOrDocumentationLicenseEndDate(organizationId, true, false);

        // The path value is split on commas, so "a,b,c" gives [a, b, c]. String.split drops
        // trailing empty parts, so "a,b," gives [a, b], while an empty middle part, as in "a,,b",
        // stays as an empty string.
        ValuesCollectionTemporaryToken temporaryToken = new ValuesCollectionTemporaryToken(organizationId, Arrays.asList(ids.split(",")));

        return ResponseDto.create().data(temporaryTokenService.saveTemporaryToken(temporaryToken));
    }
}
