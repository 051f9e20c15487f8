package com.garravan.irt.ai.infrastructure.config;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * Per-session authorization store for MCP servlet sessions.
 */
@Slf4j
@Component
public class McpSessionAuthStore {

    /**
     * Fixed lifetime of a session binding, counted from its creation; reads and updates
     * do not extend it.
     */
    private static final long SESSION_TTL_NANOS = TimeUnit.HOURS.toNanos(1);

    /**
     * At most 1,000 bindings are kept. Past that, entries can be evicted before their hour is up,
     * and lookups for them return null.
     */
    private final Cache<String, AiAuthorizationProfile> sessionAuth = Caffeine.newBuilder()
        .expireAfter(new Expiry<String, AiAuthorizationProfile>() {
            @Override
            public long expireAfterCreate(@NonNull String key, @NonNull AiAuthorizationProfile value, long currentTime) {
                return SESSION_TTL_NANOS;
            }

            @Override
            public long expireAfterUpdate(@NonNull String key, @NonNull AiAuthorizationProfile value, long currentTime, long currentDuration) {
                // Returning the remaining duration means a same-owner re-bind through store keeps
                // the expiry set at the first bind.
                return currentDuration;
            }

            @Override
            public long expireAfterRead(@NonNull String key, @NonNull AiAuthorizationProfile value, long currentTime, long currentDuration) {
                // Reads through getProfile or belongsToPrincipal do not extend the lifetime
                // either.
                return currentDuration;
            }
        })
        .maximumSize(1_000)
        .build();

    /**
     * Binds {@code profile} to {@code sessionId}. Returns {@code true} when the caller owns the
     * session after this call (first bind, or re-bind with the same owner); {@code false} when
     * the session is already owned by a different {@code (org, principal)}.
     * Rejected attempts cannot evict the original owner
     */
    public boolean store(final String sessionId, final AiAuthorizationProfile profile) {
        // Null input, or a profile lacking a username or organization id, is refused without
        // touching the cache.
        if (sessionId == null || profile == null) return false;
        if (isBlank(profile.getUsername()) || isBlank(profile.getOrganizationId())) return false;

        // compute runs atomically per key, so when two callers race to bind the same new session,
        // only one becomes the owner and the other gets false. Returning existing leaves a foreign
        // owner's binding in place.
        AiAuthorizationProfile stored = sessionAuth.asMap().compute(sessionId, (key, existing) -> {
            if (existing != null && !sameOwner(existing, profile)) {
                return existing;
            }
            return profile;
        });
        boolean acquired = sameOwner(stored, profile);
        if (acquired) {
            log.debug("#store: bound MCP session to org={}/principal={}", profile.getOrganizationId(), profile.getUsername());
        } else {
            // Here "expected" is the stored owner and "actual" is the rejected profile.
            log.warn("#store: rejected MCP session owner change. Expected org={}/principal={}, actual org={}/principal={}",
                stored.getOrganizationId(),
                stored.getUsername(),
                profile.getOrganizationId(),
                profile.getUsername());
        }
        return acquired;
    }

    /**
     * Session-ownership guard: returns {@code true} only when {@code principal} matches the
     * {@code (organizationId, username)} that bound {@code sessionId} via {@link #store}.
     */
    public boolean belongsToPrincipal(final String sessionId, final AiAuthorizationProfile principal) {
        if (sessionId == null || principal == null) {
            return false;
        }
        AiAuthorizationProfile existing = sessionAuth.getIfPresent(sessionId);
        if (existing == null) {
            return false;
        }
        if (!sameOwner(existing, principal)) {
            log.warn("#belongsToPrincipal: principal mismatch for MCP session. Expected org={}/principal={}, actual org={}/principal={}",
                existing.getOrganizationId(),
                existing.getUsername(),
                principal.getOrganizationId(),
                principal.getUsername());
            return false;
        }
        return true;
    }

    public AiAuthorizationProfile getProfile(final String sessionId) {
        if (sessionId == null) return null;
        return sessionAuth.getIfPresent(sessionId);
    }

    public void remove(final String sessionId) {
        if (sessionId != null) {
            sessionAuth.invalidate(sessionId);
        }
    }

    /**
     * Removes every cached session whose {@code (organizationId, principal)} matches the
     * given pair.
     */
    public void invalidateByPrincipal(final String organizationId, final String clientName) {
        if (isBlank(organizationId) || isBlank(clientName)) {
            return;
        }
        List<String> sessionIdsToInvalidate = new ArrayList<>();
        // Ids are collected first and removed afterwards. Sessions bound while the scan runs may
        // not be seen.
        sessionAuth.asMap().forEach((sessionId, profile) -> {
            if (organizationId.equals(profile.getOrganizationId()) && clientName.equals(profile.getUsername())) {
                sessionIdsToInvalidate.add(sessionId);
            }
        });
        if (!sessionIdsToInvalidate.isEmpty()) {
            sessionAuth.invalidateAll(sessionIdsToInvalidate);
            log.debug("#invalidateByPrincipal: removed {} MCP session(s) for org={}/principal={}",
                sessionIdsToInvalidate.size(), organizationId, clientName);
        }
    }

    /**
     * Only organization id and username define ownership. A same-owner re-bind replaces the stored
     * profile object, whatever else it holds.
     */
    private static boolean sameOwner(final AiAuthorizationProfile a, final AiAuthorizationProfile b) {
        return Objects.equals(a.getOrganizationId(), b.getOrganizationId())
            && Objects.equals(a.getUsername(), b.getUsername());
    }

    private static boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }
}
