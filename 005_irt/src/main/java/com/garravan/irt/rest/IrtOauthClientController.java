/*
 * Lists, registers and deletes OAuth clients of the caller's organization. Listing has no @Secured
 * list. Registering and deleting require IRTAdmin or IRTOAuthClientsManager. Registration passes
 * the organization ID and current user name to IrtOauthClientService. Deletion reads the current
 * user once and takes both the organization ID and the technical ID from it. Responses are JSON
 * with an explicit UTF-8 charset.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.configuration.IrtOauthClientService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping(value = "/api/irt-oauth-client")
public class IrtOauthClientController {

    /**
     * Injected through the constructor generated by Lombok's AllArgsConstructor.
     */
    private final IrtOauthClientService irtOauthClientService;
    private final UserSearchService userSearchService;

    @GetMapping(produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getOauthClients() {
        log.debug("GET /api/irt-oauth-client");
        // Only clients of the caller's organization are requested. The list is returned as it
        // comes back from the service.
        List<IrtOauthClient> irtOauthClients = irtOauthClientService.getIrtOauthClients(userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(irtOauthClients);
    }

    @PostMapping(produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOAuthClientsManager"
    })
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto registerOauthClient(@RequestBody RegisterOauthClientRequest registerOauthClientRequest) {
        log.debug("POST /api/irt-oauth-client. Body: {}", registerOauthClientRequest);
        // The service receives the body, the organization and the acting user name. Whatever it
        // reports for the new client is returned as the data.
        RegisterOauthClientResponse registerOauthClientResponse = irtOauthClientService.registerOauthClient(
            registerOauthClientRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto.create()
            .data(registerOauthClientResponse)
            .message("OAuth client was successfully created");
    }

    @DeleteMapping(value = "/{id}", produces = "application/json;charset=UTF-8")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOAuthClientsManager"
    })
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteOauthClient(@PathVariable("id") String id) {
        log.debug("DELETE /api/irt-oauth-client/{}", id);

        // A single user lookup supplies both IDs, so the organization and technical ID always come
        // from the same user object.
        AuthorizedUser authorizedUser = userSearchService.retrieveCurrentUser();
        irtOauthClientService.deleteOauthClient(id, authorizedUser.getOrganizationId(), authorizedUser.getTechnicalId());
        return ResponseDto.create().message("OAuth client was successfully deleted");
    }

}
