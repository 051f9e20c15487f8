/*
 * Handles the local user's log-in and log-out against the shared AccessTokensRepository. login
 * asks the AuthenticationManager to check e-mail and password, strips the password hash from the
 * principal, creates a random token and stores the authentication under it as a LOCAL_USER
 * session. logout reads the token the same way the request filter does and revokes it. LOGIN_PATH
 * is package-visible so that SecurityConfiguration can leave exactly this path open.
 */
package com.garravan.irt.shared.configuration;

import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.shared.auth.AccessTokensRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Log-in of local users (e-mail and password) and log-out. The log-in answers a random session
 * token, which the client sends back as "Authorization: Bearer &lt;token&gt;"; only its digest is
 * stored (AccessTokensRepository).
 */
@Slf4j
@RestController
@RequestMapping("/api")
public class LoginController {

    static final String LOGIN_PATH = "/api/login";

    private static final int TOKEN_BYTES = 32;

    private final AuthenticationManager authenticationManager;
    private final AccessTokensRepository accessTokensRepository;
    private final SecureRandom secureRandom = new SecureRandom();

    public LoginController(AuthenticationManager authenticationManager, AccessTokensRepository accessTokensRepository) {
        this.authenticationManager = authenticationManager;
        this.accessTokensRepository = accessTokensRepository;
    }

    /**
     * Wrong credentials and inactive users are answered with 401 (BadCredentialsException).
     *
     * @return data.token: the session token
     */
    @PostMapping(value = "/login", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto login(@RequestBody LoginRequest loginRequest) {
        // Only the e-mail is logged, never the password.
        log.debug("POST {} for {}", LOGIN_PATH, loginRequest.email());

        Authentication authentication;
        try {
            authentication = authenticationManager.authenticate(
                UsernamePasswordAuthenticationToken.unauthenticated(loginRequest.email(), loginRequest.password()));
        } catch (BadCredentialsException e) {
            // Rethrown unchanged so that its message and type are not wrapped a second time by the
            // next catch.
            throw e;
        } catch (AuthenticationException e) {
            // Other authentication failures, such as a disabled user, are turned into
            // BadCredentialsException so that the client always sees the same 401 answer.
            throw new BadCredentialsException(e.getMessage(), e);
        }
        // The authentication is stored serialized with the session: keep the password hash out.
        ((User) authentication.getPrincipal()).setPassword(null);

        // The plain token goes only to the client; the repository keeps its digest, so the
        // response is the only place it appears.
        String token = createToken();
        accessTokensRepository.storeToken(authentication, token, AccountType.LOCAL_USER);
        return ResponseDto.create().data(Map.of("token", token));
    }

    @PostMapping(value = "/logout", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto logout(HttpServletRequest request) {
        log.debug("POST /api/logout");

        String token = AccessTokenAuthenticationFilter.resolveToken(request);
        if (token != null) {
            accessTokensRepository.revokeToken(token);
        }
        return ResponseDto.create().message("You have been logged out.");
    }

    private String createToken() {
        // 32 random bytes give 256 bits; URL-safe Base64 without padding turns them into 43
        // characters (ceil(32 * 4 / 3)).
        byte[] bytes = new byte[TOKEN_BYTES];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * JSON body of the log-in request, bound by field name.
     */
    public record LoginRequest(String email, String password) {
    }
}
