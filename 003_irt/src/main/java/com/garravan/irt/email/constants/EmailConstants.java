/*
 * Constant values for the email code: the list of accepted authentication names and the property
 * keys that are looked up in a destination or set as mail properties. The entries of
 * SUPPORTED_AUTH_TYPES match the AuthenticationType enum names exactly.
 */
package com.garravan.irt.email.constants;

import com.google.common.collect.ImmutableList;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class EmailConstants {

    /**
     * This list is checked with a case-sensitive contains before AuthenticationType.fromName runs,
     * so only these exact spellings get through.
     */
    public static final ImmutableList<String> SUPPORTED_AUTH_TYPES = ImmutableList.of("NoAuthentication", "BasicAuthentication", "OAuth2ClientCredentials");

    public static final String MAIL_MIME_CHARSET_KEY = "mail.mime.charset";
    public static final String MAIL_PROTOCOL_KEY = "mail.transport.protocol";
    public static final String UTF_8 = "UTF-8";
    public static final String MAIL_SMTP_PORT = "mail.smtp.port";
    public static final String AUTHENTICATION = "Authentication";
    public static final String LOCAL_MAIL_SERVER_USER = "mail.user";
    public static final String LOCAL_MAIL_SERVER_PASSWORD = "mail.password";
    public static final String MAIL_SMTP_HOST = "mail.smtp.host";
    public static final String MAIL_SMTP_FROM = "mail.smtp.from";
    public static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
}
