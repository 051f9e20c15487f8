/*
 * Persists authenticated sessions in the access_token table and turns an opaque token back into a
 * Spring Security Authentication. storeToken keys each row by a digest of the raw token and saves
 * the serialized Authentication together with a second digest over the row's own fields.
 * retrieveAuthentication looks the row up by the same token digest and rejects it if that row
 * digest no longer matches. It then enforces the absolute and idle timeouts from
 * SessionTimeoutProperties, refreshes the last-access time and digest, and returns the
 * Authentication. Any authentication failure on that path deletes the row.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.util.StringMaskUtils;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.shared.auth.config.SessionTimeoutProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.SerializationUtils;

@Slf4j
public class AccessTokensRepository {

    /**
     * The refresh_token column is always written as null here, and the digest is computed over a
     * token object whose refreshToken is also unset, so the value read back in
     * readIrtAccessTokenFromDatabase matches it.
     */
    private static final String ACCESS_TOKEN_INSERT_STATEMENT = "insert into access_token " +
        "(session_id, user_session, created_at, updated_at, refresh_token, digest,account_type,username) " +
        " values (?, ?, ?, ?, ?, ?, ?, ?)";

    static final String ACCESS_TOKEN_SELECT_STATEMENT = "select session_id, user_session, created_at, updated_at, refresh_token, digest,account_type,username " +
        " from access_token where session_id = ?";

    static final String UPDATE_ACCESS_TIME_STATEMENT = "update access_token set updated_at = ?, digest = ? where session_id = ?";

    static final String ACCESS_TOKEN_DELETE_STATEMENT = "delete from access_token where session_id = ?";

    private final JdbcTemplate jdbcTemplate;
    /**
     * Supplies both the token-to-session_id digest (byte[] overload) and the integrity digest over
     * a whole IrtAccessToken.
     */
    private final ChecksumVerifier checksumVerifier;
    private final SessionTimeoutProperties sessionTimeoutProperties;

    public AccessTokensRepository(
            JdbcTemplate jdbcTemplate,
            ChecksumVerifier checksumVerifier,
            SessionTimeoutProperties sessionTimeoutProperties
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.checksumVerifier = checksumVerifier;
        this.sessionTimeoutProperties = sessionTimeoutProperties;
    }

    public void storeToken(Authentication authentication, String token, AccountType accountType) {
        // The raw token is only used to derive session_id; retrieveAuthentication and revokeToken
        // must digest incoming tokens the same way to find this row.
        IrtAccessToken irtSessionToken = IrtAccessToken.builder()
            .sessionId(checksumVerifier.createDigest(token.getBytes()))
            .userSession(serializeAuthentication(authentication))
            .createdAt(currentDate())
            .lastAccessedAt(currentDate())
            .accountType(accountType)
            .username(AuthorizationUtils.getPrincipalName(authentication))
            .build();

        int updatedRowsCount =

            jdbcTemplate.update(ACCESS_TOKEN_INSERT_STATEMENT, new Object[]{
                irtSessionToken.getSessionId(),
                new SqlLobValue(irtSessionToken.getUserSession()),
                irtSessionToken.getCreatedAt(),
                irtSessionToken.getLastAccessedAt(),
                null,
                checksumVerifier.createDigest(irtSessionToken),
                irtSessionToken.getAccountType().name(),
                irtSessionToken.getUsername()
            }, new int[]{
                Types.VARCHAR,
                Types.BLOB,
                Types.TIMESTAMP,
                Types.TIMESTAMP,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR
            });

        // A zero row count means nothing was persisted, so the login is failed rather than handing
        // out a token with no backing session.
        if (updatedRowsCount == 0) {
            throw new AuthenticationServiceException("Errors occurred during persisting your session");
        }
    }

    public Authentication retrieveAuthentication(String authToken) {
        try {
            String authTokenDigest = checksumVerifier.createDigest(authToken.getBytes());
            IrtAccessToken sessionData = retrieveRawAccessToken(authTokenDigest);
            // retrieveRawAccessToken returns null when no row has this digest, e.g. after
            // revokeToken or for a token never stored.
            if (null == sessionData) {
                log.error("can't find corresponding session data, session data, throwing an exception");
                throw new BadCredentialsException("Your session has been expired. Please re-login");
            }
            // Timeouts are checked before updateLastAccessedTime; in the other order the idle
            // check would always see a fresh timestamp and never expire.
            checkSessionValidity(sessionData);

            Authentication authentication = deserializeAuthentication(sessionData.getUserSession());
            updateLastAccessedTime(authTokenDigest, sessionData);
            return authentication;
        } catch (AuthenticationException e) {
            log.warn("Authentication error occurred, reason:{}, token with ending {} will be revoked.",
                e.getMessage(), StringMaskUtils.getMaskedStringEnding(authToken));
            revokeToken(authToken);
            throw new CredentialsExpiredException(e.getMessage());
        }
    }

    private void updateLastAccessedTime(final String sessionIdDigest, IrtAccessToken sessionData) {
        Date now = currentDate();
        // lastAccessedAt is part of the digested data, so the digest has to be recomputed after
        // changing it, or the next read would fail validateStoredSession.
        sessionData.setLastAccessedAt(now);
        String updatedDigest = checksumVerifier.createDigest(sessionData);

        jdbcTemplate.update(UPDATE_ACCESS_TIME_STATEMENT, new Object[]{
                now,
                updatedDigest,
                sessionIdDigest
            },
            new int[]{Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR});
    }

    private IrtAccessToken retrieveRawAccessToken(String sessionIdDigest) {
        try {
            return jdbcTemplate.queryForObject(
                ACCESS_TOKEN_SELECT_STATEMENT,
                (rs, rowNum) -> readIrtAccessTokenFromDatabase(rs),
                sessionIdDigest);
        } catch (EmptyResultDataAccessException e) {
            // Turns "no row" into null so the caller can report an expired session instead of a
            // data-access error.
            return null;
        }
    }

    private IrtAccessToken readIrtAccessTokenFromDatabase(ResultSet rs) throws SQLException {
        IrtAccessToken tokenFromDatabase = IrtAccessToken.builder()
            .sessionId(rs.getString(1))
            .userSession(rs.getBytes(2))
            .createdAt(rs.getTimestamp(3))
            .lastAccessedAt(rs.getTimestamp(4))
            .refreshToken(rs.getString(5))
            .accountType(AccountType.valueOf(rs.getString(7)))
            .username(rs.getString(8))
            .build();

        String storedDigest = rs.getString(6);
        // Runs inside the RowMapper, so a mismatch is thrown out of queryForObject as an
        // AuthenticationException and reaches the catch in retrieveAuthentication.
        validateStoredSession(tokenFromDatabase, storedDigest);
        return tokenFromDatabase;
    }

    /**
     * Two independent limits, both in seconds: maxValidityPeriod counts from creation and
     * maxInactivityPeriod counts from the last access. The first one exceeded throws.
     */
    private void checkSessionValidity(IrtAccessToken tokenFromDatabase) {
        LocalDateTime sessionCreated = LocalDateTime.ofInstant(tokenFromDatabase.getCreatedAt().toInstant(), ZoneId.of("UTC"));
        checkTokenAgainstTimout(sessionCreated, sessionTimeoutProperties.getAccessToken().getMaxValidityPeriod());

        LocalDateTime sessionLastUsed = LocalDateTime.ofInstant(tokenFromDatabase.getLastAccessedAt().toInstant(), ZoneId.of("UTC"));
        checkTokenAgainstTimout(sessionLastUsed, sessionTimeoutProperties.getAccessToken().getMaxInactivityPeriod());
    }

    private void checkTokenAgainstTimout(LocalDateTime sessionCreated, Integer timeoutSetting) {
        // Example: created 10:00:00 with a timeout of 3600 gives validTill 11:00:00; a request at
        // exactly 11:00:00 still passes because isAfter is strict, and one at 11:00:01 is
        // rejected.
        LocalDateTime validTill = sessionCreated.plusSeconds(timeoutSetting);

        if (currentDateAsLocalDateTime().isAfter(validTill)) {
            log.info("Session has been expired. Session created at: {}, timeoutSetting: {} seconds, valid till: {}",
                sessionCreated, timeoutSetting, validTill);
            throw new CredentialsExpiredException("You session has been expired");
        }
    }

    private void validateStoredSession(IrtAccessToken tokenFromDatabase, String storedDigest) {
        // A null stored digest is treated the same as a mismatch, so rows without a digest are
        // never accepted.
        if (storedDigest != null) {
            String actualDigest = checksumVerifier.createDigest(tokenFromDatabase);
            if (actualDigest.equals(storedDigest)) {
                return;
            }
        }
        // The deletion this message mentions is done by the catch block in retrieveAuthentication,
        // not here.
        log.error("computed digest is not equal to digest stored in the database, deleting access token");
        throw new AuthenticationServiceException("Provided access token is invalid");
    }

    public void revokeToken(String tokenId) {
        String digest = checksumVerifier.createDigest(tokenId.getBytes());

        // Deleting a row that does not exist updates nothing and raises no error, so revoking an
        // unknown token is harmless.
        jdbcTemplate.update(ACCESS_TOKEN_DELETE_STATEMENT, digest);
    }

    protected byte[] serializeAuthentication(Authentication authentication) {
        // Uses Java serialization, so the stored Authentication and everything it references must
        // be Serializable.
        return SerializationUtils.serialize(authentication);
    }

    Authentication deserializeAuthentication(byte[] input) {
        return (Authentication) SerializationUtils.deserialize(input);
    }

    /**
     * Truncates to whole seconds so timestamps stored in the row and compared later carry the same
     * precision as the values the digest was built from.
     */
    private Date currentDate() {
        return Date.from(ZonedDateTime.now(ZoneId.of("UTC"))
            .toLocalDateTime()
            .truncatedTo(ChronoUnit.SECONDS)
            .toInstant(ZoneOffset.UTC));
    }

    /**
     * Uses the same UTC, whole-second basis as currentDate, so timeout comparisons line up with
     * the stored createdAt and lastAccessedAt.
     */
    private LocalDateTime currentDateAsLocalDateTime() {
        return ZonedDateTime.now(ZoneId.of("UTC"))
            .toLocalDateTime()
            .truncatedTo(ChronoUnit.SECONDS);
    }
}
