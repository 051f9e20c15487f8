/*
 * Produces a signed SAML response for an agent's SAML request on behalf of the logged-in user, for
 * callers holding the idp:sign authority. The user name is taken from the authentication, forced
 * into e-mail form, and then handed to IdpService with the agent and request IDs. The service's
 * string is returned as the raw response body, not wrapped in a ResponseDto.
 */
package com.garravan.irt.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.agent.IdpService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping(value = "/api/idp")
public class IdPController {

    private final IdpService idpService;
    private final UserSearchService userSearchService;

    @PreAuthorize("hasAuthority('idp:sign')")
    @GetMapping(value = "/sign-saml-response/{agentId}/{samlRequestId}")
    @ResponseStatus(HttpStatus.OK)
    public String generateAndSignSamlResponse(@PathVariable("agentId") String agentId, @PathVariable("samlRequestId") String samlRequestId) {

        log.info("/api/idp/sign-saml-response/{}/{}", agentId, samlRequestId);

        String currentUserNameFromAuthentication = userSearchService.retrieveCurrentUserNameFromAuthentication();
        // "jdoe" gets the fixed domain suffix, while a name that already contains "@" anywhere
        // passes unchanged. A null name would throw NullPointerException here.
        if (!currentUserNameFromAuthentication.contains("@")) {
            // the user name is always passed on in e-mail format
            currentUserNameFromAuthentication += "@company.example";
        }

        return idpService.generateSamlResponse(agentId, samlRequestId, currentUserNameFromAuthentication);
    }

}
