/*
 * Authorizes MCP callers and turns the current user into an AiAuthorizationProfile. Each public
 * entry point loads the current user from UserSearchService, then checks a role (internal callers)
 * or the mcp:read scope (external clients), and only then builds the profile. Any failure surfaces
 * as Spring Security's AccessDeniedException. Either path grants the same five read tools.
 */
package com.garravan.irt.ai.infrastructure.authorization;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AiAuthorizationService {

    public static final String MCP_READ_SCOPE = "mcp:read";

    /**
     * Set.of is unmodifiable and has no defined iteration order, so the order of allowedToolNames
     * in a profile is not fixed either.
     */
    private static final Set<String> READ_TOOLS = Set.of(
        "list_agents",
        "search_iflows",
        "get_iflow_dependencies",
        "list_iflow_versions",
        "compare_iflow_versions"
    );

    private final UserSearchService userSearchService;

    public AiAuthorizationService(UserSearchService userSearchService) {
        this.userSearchService = userSearchService;
    }

    /**
     * Resolve an {@link AiAuthorizationProfile} for an internal IRT MCP caller.
     * <p>
     * The caller must hold the IRT_MCP_READER role (or be an admin).
     */
    public AiAuthorizationProfile resolveInternalUserProfile() {
        // The principal is resolved before the role check, so a missing user fails with its own
        // message even when the caller also lacks the role.
        AuthenticatedPrincipal principal = resolveAuthenticatedPrincipal();
        if (!isAuthorizedByRole()) {
            log.debug("#resolveInternalUserProfile: principal={} has no MCP role authority", principal.username());
            throw new AccessDeniedException("User has no MCP role authority");
        }
        return buildProfile(principal);
    }

    /**
     * Resolve an {@link AiAuthorizationProfile} for an external MCP client calling with
     * the {@link #MCP_READ_SCOPE} scope.
     */
    public AiAuthorizationProfile resolveMcpClientProfile() {
        AuthenticatedPrincipal principal = resolveAuthenticatedPrincipal();
        // Only the scope counts on this path; an admin without mcp:read is refused here.
        if (!isAuthorizedByScope()) {
            log.debug("#resolveMcpClientProfile: principal={} has no MCP scope authority", principal.username());
            throw new AccessDeniedException("Client has no MCP scope authority");
        }
        return buildProfile(principal);
    }

    private AuthenticatedPrincipal resolveAuthenticatedPrincipal() {
        // A user is accepted only when it is non-null and has a technical id, and that technical
        // id becomes the profile's username. The organization id passes through without a check.
        AuthorizedUser user = userSearchService.retrieveCurrentUser();
        if (user != null && user.getTechnicalId() != null) {
            return new AuthenticatedPrincipal(user.getOrganizationId(), user.getTechnicalId());
        }
        throw new AccessDeniedException("Cannot resolve AuthorizedUser: authenticated user not found");
    }

    private AiAuthorizationProfile buildProfile(AuthenticatedPrincipal principal) {
        // Each profile gets its own new LinkedHashSet built from READ_TOOLS, so profiles never
        // share one tool set.
        return AiAuthorizationProfile.builder()
            .organizationId(principal.organizationId())
            .username(principal.username())
            .allowedToolNames(new LinkedHashSet<>(READ_TOOLS))
            .build();
    }

    private boolean isAuthorizedByRole() {
        // Admins pass without holding IRT_MCP_READER, and because isAdmin is evaluated first,
        // hasRole is never called for them.
        return AuthorizationUtils.isAdmin() || AuthorizationUtils.hasRole(UserRole.IRT_MCP_READER.getName());
    }

    private boolean isAuthorizedByScope() {
        return AuthorizationUtils.hasScope(MCP_READ_SCOPE);
    }

    /**
     * Carries the organization id and the user's technical id, under the name username, between
     * resolution and profile building.
     */
    private record AuthenticatedPrincipal(String organizationId, String username) {
    }
}
