/*
 * Fixed list of scope constants; a new scope needs a new constant here.
 */
package com.garravan.irt.rest.dto;

/**
 * Object type for which the current user's permissions are asked
 * (GET /api/user/current-user-permissions?scope=...).
 */
public enum Scope {
    TAGGING_RULE,
    PARTNER_DIRECTORY,
    SECURITY_CONTENT_OBJECT,
    COMPOSITE_LANDSCAPE,
    RELEASE,
    TRANSPORT
}
