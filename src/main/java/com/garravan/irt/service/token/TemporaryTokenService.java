/*
 * Issues and checks link tokens held in one cluster-wide Hazelcast map. saveTemporaryToken stores
 * a token under a fresh random UUID with a time-to-live. getAndValidateTemporaryToken later looks
 * the token up by that id, rejects it when it is missing or older than the lifetime, and then
 * checks its concrete class against the expected TemporaryTokenType. The lifetime defaults to 300
 * seconds, and the same value drives both the map expiry and the age check.
 */
package com.garravan.irt.service.token;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.rest.token.SingleValueTemporaryToken;
import com.garravan.irt.rest.token.TemporaryToken;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Short-lived tokens for links opened without the session (downloads, reports). Tokens are kept in
 * a Hazelcast map, so they work on every node, and expire after irt.temporary-token.lifetime-seconds.
 */
@Slf4j
@Service
public class TemporaryTokenService {

    /**
     * Every node must use this same map name to see the same tokens.
     */
    static final String TEMPORARY_TOKENS_MAP = "temporaryTokens";

    private final HazelcastInstance hazelcastInstance;
    private final long lifetimeSeconds;

    public TemporaryTokenService(HazelcastInstance hazelcastInstance,
                                 @Value("${irt.temporary-token.lifetime-seconds:300}") long lifetimeSeconds) {
        this.hazelcastInstance = hazelcastInstance;
        this.lifetimeSeconds = lifetimeSeconds;
    }

    /**
     * @return the id of the token, to be put into the link
     */
    public String saveTemporaryToken(TemporaryToken temporaryToken) {
        String tokenId = UUID.randomUUID().toString();
        // The entry's own time-to-live removes it from the map after lifetimeSeconds, so stale
        // tokens do not pile up.
        getTokens().put(tokenId, temporaryToken, lifetimeSeconds, TimeUnit.SECONDS);
        log.debug("#saveTemporaryToken: tokenId={}, token={}", tokenId, temporaryToken);
        return tokenId;
    }

    /**
     * @throws ApplicationException when the token is unknown, expired or of another type
     */
    public TemporaryToken getAndValidateTemporaryToken(String tokenId, TemporaryTokenType expectedType) {
        // A null id skips the lookup. Besides the map expiry, the token's own creation date is
        // compared with the lifetime: with 300 seconds, a token created 301 seconds ago is
        // rejected even if its entry is still present.
        TemporaryToken temporaryToken = tokenId == null ? null : getTokens().get(tokenId);
        if (temporaryToken == null
            || System.currentTimeMillis() - temporaryToken.getCreationDate().getTime() > TimeUnit.SECONDS.toMillis(lifetimeSeconds)) {
            throw new ApplicationException("The link is expired or not valid. Please generate a new one.");
        }
        // The switch covers every TemporaryTokenType constant. A token of the right age but the
        // wrong subtype is refused below, so a link made for one purpose cannot be used for
        // another.
        Class<? extends TemporaryToken> expectedClass = switch (expectedType) {
            case SINGLE_VALUE_TOKEN -> SingleValueTemporaryToken.class;
            case ORGANIZATION_ID_AND_OBJECT_ID_TOKEN -> OrganizationIdAndObjectIdTemporaryToken.class;
        };
        if (!expectedClass.isInstance(temporaryToken)) {
            throw new ApplicationException("The link token has an unexpected type. Please generate a new link.");
        }
        return temporaryToken;
    }

    private IMap<String, TemporaryToken> getTokens() {
        return hazelcastInstance.getMap(TEMPORARY_TOKENS_MAP);
    }
}
