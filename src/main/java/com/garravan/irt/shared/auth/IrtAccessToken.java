/*
 * Mutable data holder for one stored session, built through the Lombok builder or filled with
 * setters, with all fields starting as null. Its generated toString leaves out the serialized
 * authentication and the refresh token, so printing a session shows neither.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.enumeration.AccountType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored session (row of access_token): the digest of the session token, the serialized
 * authentication and the session's times.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = {"userSession", "refreshToken"})
public class IrtAccessToken {

    private String sessionId;
    private byte[] userSession;
    private Date createdAt;
    private Date lastAccessedAt;
    private String refreshToken;
    private AccountType accountType;
    private String username;

}
