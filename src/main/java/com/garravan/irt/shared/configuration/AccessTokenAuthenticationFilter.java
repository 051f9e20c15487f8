/*
 * Runs once per request: resolveToken pulls the bearer value, AccessTokensRepository turns it into
 * an Authentication, and that Authentication goes into a new security context for the rest of the
 * chain. The filter never ends a request itself; it always passes the request on and leaves the
 * decision to later authorization.
 */
package com.garravan.irt.shared.configuration;

import com.garravan.irt.shared.auth.AccessTokensRepository;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request by the session token in "Authorization: Bearer &lt;token&gt;": the
 * authentication stored at log-in is read back from the access_token table. A request with an
 * unknown or expired token goes on unauthenticated, so protected paths answer 401.
 */
@Slf4j
public class AccessTokenAuthenticationFilter extends OncePerRequestFilter {

    private static final String BEARER_PREFIX = "Bearer ";

    private final AccessTokensRepository accessTokensRepository;

    public AccessTokenAuthenticationFilter(AccessTokensRepository accessTokensRepository) {
        this.accessTokensRepository = accessTokensRepository;
    }

    @Override
    protected void doFilterInternal(
        HttpServletRequest request,
        HttpServletResponse response,
        FilterChain filterChain
    ) throws ServletException, IOException {
        String token = resolveToken(request);
        // Without a bearer header nothing is set, so any existing context stays as it was.
        if (token != null) {
            try {
                Authentication authentication = accessTokensRepository.retrieveAuthentication(token);
                // A new context is built and set rather than changing the current one, as Spring
                // Security advises, so no context shared with other threads is altered.
                SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
                securityContext.setAuthentication(authentication);
                SecurityContextHolder.setContext(securityContext);
            } catch (AuthenticationException e) {
                log.debug("Session token rejected: {}", e.getMessage());
                // Clearing ensures that no earlier authentication is left in place after a token
                // is rejected.
                SecurityContextHolder.clearContext();
            }
        }
        filterChain.doFilter(request, response);
    }

    /**
     * @return the token of the Authorization header, or null when there is no bearer token
     */
    static String resolveToken(HttpServletRequest request) {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The prefix match ignores case, so "bearer abc" is accepted, while other schemes such as
        // Basic yield null.
        if (header == null || !StringUtils.startsWithIgnoreCase(header, BEARER_PREFIX)) {
            return null;
        }
        // The text after the seven-character prefix is trimmed: "Bearer  abc " gives "abc", and
        // "Bearer " alone gives null.
        return StringUtils.trimToNull(header.substring(BEARER_PREFIX.length()));
    }
}
