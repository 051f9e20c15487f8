/*
 * Guards the MCP endpoint and ties each MCP session id to the caller's authorization profile in
 * McpSessionAuthStore. Only paths under /api/mcp are filtered; each of them needs a non-anonymous
 * authentication, else 401, and an MCP client profile, else 403. When the request carries an
 * Mcp-Session-Id, a DELETE must come from the session's owner and drops the binding, while any
 * other method must pass the store's ownership check. After the rest of the chain runs, a session
 * id that the response newly sets is bound to the same profile.
 */
package com.garravan.irt.ai.infrastructure.config;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.lang.NonNull;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@RequiredArgsConstructor
@Slf4j
public class McpAuthCaptureFilter extends OncePerRequestFilter {

    private static final String MCP_ENDPOINT = "/api/mcp";
    private static final String MCP_SESSION_ID_HEADER = "Mcp-Session-Id";

    private final McpSessionAuthStore sessionAuthStore;
    private final AiAuthorizationService authorizationService;

    @Override
    protected boolean shouldNotFilter(@NonNull HttpServletRequest request) {
        String contextPath = request.getContextPath();
        String requestUri = request.getRequestURI();
        // Strips the context path so matching works under any deployment prefix, e.g. context
        // "/app" turns "/app/api/mcp/x" into "/api/mcp/x".
        if (contextPath != null && !contextPath.isBlank() && requestUri.startsWith(contextPath)) {
            requestUri = requestUri.substring(contextPath.length());
        }
        // Matches "/api/mcp" exactly or with a "/" after it, so a path such as "/api/mcpx" is not
        // filtered.
        return !requestUri.equals(MCP_ENDPOINT) && !requestUri.startsWith(MCP_ENDPOINT + "/");
    }

    @Override
    protected void doFilterInternal(
            @NonNull HttpServletRequest request,
            @NonNull HttpServletResponse response,
            @NonNull FilterChain filterChain
    ) throws ServletException, IOException {

        // Reject requests without a valid authentication before they can reach
        // the MCP transport, whether or not an Mcp-Session-Id header is present.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (!isRealAuthentication(authentication)) {
            log.warn("#mcpAuthCaptureFilter: rejected MCP request without valid authentication");
            // Tells the client that a bearer token is expected on the 401 reply.
            response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Bearer");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
            return;
        }

        // Resolve the caller's authorization profile; it is stored as the per-session principal.
        AiAuthorizationProfile profile;
        try {
            // Only AccessDeniedException becomes a 403 here; any other exception from the lookup
            // propagates.
            profile = authorizationService.resolveMcpClientProfile();
        } catch (AccessDeniedException accessDeniedException) {
            log.warn("#mcpAuthCaptureFilter: rejected MCP request lacking MCP authorization: {}", accessDeniedException.getMessage());
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "MCP access not allowed");
            return;
        }

        String existingSessionId = request.getHeader(MCP_SESSION_ID_HEADER);

        if (existingSessionId != null) {

            // Ownership is checked before removal, so one principal cannot end another principal's
            // session.
            if ("DELETE".equalsIgnoreCase(request.getMethod())) {
                if (!sessionAuthStore.belongsToPrincipal(existingSessionId, profile)) {
                    log.warn("#mcpAuthCaptureFilter: rejected DELETE for MCP session owned by another principal");
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Session does not belong to this user");
                    return;
                }
                // The binding is removed before the transport handles the DELETE.
                sessionAuthStore.remove(existingSessionId);
                filterChain.doFilter(request, response);
                return;
            }

            // A false result means the id is bound to a different principal, so the request is
            // refused before it reaches the transport.
            if (!sessionAuthStore.store(existingSessionId, profile)) {
                log.warn("#mcpAuthCaptureFilter: session ownership mismatch, rejecting request");
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Session does not belong to this user");
                return;
            }
        }

        filterChain.doFilter(request, response);

        // The transport sets this header during the chain, so it can only be read after doFilter
        // returns.
        String newSessionId = response.getHeader(MCP_SESSION_ID_HEADER);
        // Skips the id the request already sent, which is bound above; a null existingSessionId
        // never equals the new id.
        if (newSessionId != null && !newSessionId.equals(existingSessionId)) {
            sessionAuthStore.store(newSessionId, profile);
        }
    }

    /**
     * Anonymous tokens report themselves as authenticated, so they are excluded by type.
     */
    private static boolean isRealAuthentication(Authentication authentication) {
        return authentication != null
                && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken);
    }
}
