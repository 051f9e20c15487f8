/*
 * Each constant fixes two flags, read through the generated isFormLogonEnabled and
 * isSsoLogonEnabled; no constant turns both off.
 */
package com.garravan.irt.config;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How users log on: with the login form against users kept by the application, through single
 * sign-on with an external identity provider, or both.
 */
@Getter
@RequiredArgsConstructor
public enum LogonMode {
    LOCAL_USERS(true, false),
    SSO(false, true),
    LOCAL_USERS_AND_SSO(true, true);

    private final boolean formLogonEnabled;
    private final boolean ssoLogonEnabled;
}
