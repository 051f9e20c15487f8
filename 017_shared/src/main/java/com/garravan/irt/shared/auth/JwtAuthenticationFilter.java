/*
 * A per-request servlet filter that, when the current security context holds a
 * JwtAuthenticationToken, hands it to ExternalUserInfoProcessor.createOrUpdate before continuing.
 * For any other authentication, including none, it only logs. The filter chain is always invoked
 * afterwards unless createOrUpdate throws, since nothing here catches exceptions. It relies on an
 * earlier filter having already populated the security context.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.shared.auth.sso.ExternalUserInfoProcessor;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final ExternalUserInfoProcessor userInfoProcessor;

    public JwtAuthenticationFilter(ExternalUserInfoProcessor userInfoProcessor) {
        this.userInfoProcessor = userInfoProcessor;
    }

    @Override
    protected void doFilterInternal(
        HttpServletRequest request,
        HttpServletResponse response,
        FilterChain filterChain
    ) throws ServletException, IOException {

        SecurityContext securityContext = SecurityContextHolder.getContext();

        // instanceof is false for a null authentication, so unauthenticated requests take the
        // logging branch and pass straight through.
        if (securityContext.getAuthentication() instanceof JwtAuthenticationToken) {
            log.debug("JWT authentication: {}", securityContext.getAuthentication());
            handleJwtAuthenticationToken(securityContext);
        } else {
            log.debug("Non-JWT authentication: " + securityContext.getAuthentication());
        }

        filterChain.doFilter(request, response);
    }

    void handleJwtAuthenticationToken(SecurityContext securityContext) {
        JwtAuthenticationToken jwtAuthenticationToken = (JwtAuthenticationToken) securityContext.getAuthentication();
        // The null check matters when this package-visible method is called directly rather than
        // through doFilterInternal's instanceof guard.
        if (jwtAuthenticationToken != null) {
            userInfoProcessor.createOrUpdate(jwtAuthenticationToken);
        }
    }

}
