/*
 * Issues bearer tokens to registered OAuth clients through the client credentials grant. token
 * rejects other grant types, takes the credentials from an HTTP Basic header when one is present
 * (the header wins over form fields), loads the client with its hashed secret and compares the
 * secret with the PasswordEncoder. It then maps the client's comma-separated authorities to
 * granted authorities and scopes, builds an authenticated API_KEY token and stores it through
 * AccessTokensRepository. The answer is an OAuth-style JSON body; failures use the OAuth error
 * codes.
 */
package com.garravan.irt.shared.configuration;

import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.OauthClientDetails;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;
import com.garravan.irt.shared.auth.AccessTokensRepository;
import com.garravan.irt.shared.auth.config.SessionTimeoutProperties;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Token endpoint of the OAuth clients registered under /api/irt-oauth-client (client credentials
 * grant, client id and secret as HTTP Basic or form fields). The token is a session of account type
 * API_KEY with the client's roles; a client with the MCP reader role also gets the mcp:read scope
 * that external MCP clients need.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
public class OauthTokenController {

    private static final int TOKEN_BYTES = 32;

    private final IrtOauthClientDao irtOauthClientDao;
    private final PasswordEncoder passwordEncoder;
    private final AccessTokensRepository accessTokensRepository;
    private final SessionTimeoutProperties sessionTimeoutProperties;
    private final SecureRandom secureRandom = new SecureRandom();

    @PostMapping(value = "/oauth/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> token(@RequestParam("grant_type") String grantType,
                                                     @RequestParam(value = "client_id", required = false) String clientId,
                                                     @RequestParam(value = "client_secret", required = false) String clientSecret,
                                                     @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization) {
        // Exact, case-sensitive comparison: for example, "CLIENT_CREDENTIALS" is answered with 400
        // unsupported_grant_type.
        if (!"client_credentials".equals(grantType)) {
            return error(HttpStatus.BAD_REQUEST, "unsupported_grant_type");
        }
        // "Basic " is six characters, so the substring starts at index 6; the rest is Base64 of
        // "id:secret".
        if (StringUtils.startsWithIgnoreCase(authorization, "Basic ")) {
            // A limit of 2 splits only at the first colon, so a secret may contain colons:
            // "c1:a:b" gives id "c1" and secret "a:b".
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = credentials[0];
            // "c1" without a colon leaves the secret null, which the blank check below turns into
            // invalid_client.
            clientSecret = credentials.length > 1 ? credentials[1] : null;
        }
        // The database is not queried when either value is blank; an unknown client id and a wrong
        // secret both give the same 401 answer.
        OauthClientDetails details = StringUtils.isAnyBlank(clientId, clientSecret) ? null
            : irtOauthClientDao.selectDetailsWithSecretsByClientId(clientId, false);
        if (details == null || !passwordEncoder.matches(clientSecret, details.getClientSecret())) {
            log.warn("POST /oauth/token: bad credentials of client {}", clientId);
            return error(HttpStatus.UNAUTHORIZED, "invalid_client");
        }

        List<GrantedAuthority> authorities = new ArrayList<>();
        List<String> scopes = new ArrayList<>();
        // A null authorities value becomes empty, so the client ends up with no authorities. For
        // example, "X, idp:sign", where X is a UserRole name, gives ROLE_X and idp:sign.
        for (String role : StringUtils.split(StringUtils.defaultString(details.getAuthorities()), ',')) {
            // role names become ROLE_ authorities; others (idp:sign of an agent's IdP client) stay as they are
            boolean userRole = UserRole.getRoleFromNameIfPossible(role.trim()).isPresent();
            authorities.add(new SimpleGrantedAuthority(userRole ? "ROLE_" + role.trim() : role.trim()));
            // The scope is added once for each occurrence of the reader role; the scopes are also
            // added as authorities below, so scope checks and role checks both see them.
            if (UserRole.IRT_MCP_READER.getName().equals(role.trim())) {
                scopes.add("mcp:read");
            }
        }
        scopes.forEach(scope -> authorities.add(new SimpleGrantedAuthority(scope)));
        IrtAuthenticationToken authentication = new IrtAuthenticationToken(clientId, authorities);
        authentication.setAccountType(AccountType.API_KEY);
        // Marked authenticated here, because the secret check above takes the place of an
        // AuthenticationManager.
        authentication.setAuthenticated(true);

        // Same token format as the local log-in: 32 random bytes as 43 URL-safe characters.
        byte[] bytes = new byte[TOKEN_BYTES];
        secureRandom.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        accessTokensRepository.storeToken(authentication, token, AccountType.API_KEY);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", token);
        body.put("token_type", "bearer");
        // Reports the configured maximum validity of access tokens, not a value computed for this
        // token.
        body.put("expires_in", sessionTimeoutProperties.getAccessToken().getMaxValidityPeriod());
        // Space-separated scopes; the value is an empty string when the client has no MCP reader
        // role.
        body.put("scope", String.join(" ", scopes));
        return ResponseEntity.ok(body);
    }

    /**
     * Map.of gives a body with the single "error" field that OAuth clients read.
     */
    private static ResponseEntity<Map<String, Object>> error(HttpStatus status, String error) {
        return ResponseEntity.status(status).body(Map.of("error", error));
    }
}
