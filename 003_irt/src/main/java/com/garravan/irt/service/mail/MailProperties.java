/*
 * Holds SMTP sending settings as a serializable bean and checks them before use. Both public
 * validators call one routine that gathers the name of every missing field and throws a single
 * ApplicationException listing them. A null object gets its own message instead. The two
 * validators differ only in whether a username without a password is rejected.
 */
package com.garravan.irt.service.mail;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.MailProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MailProperties implements Serializable {

    private String emailFrom;
    private String emailTo;
    private MailProtocol mailProtocol;
    private String smtpHost;
    /**
     * The port is never validated, so an unset port stays 0 and passes every check.
     */
    private int smtpPort;
    private String smtpUsername;
    private String smtpPassword;
    /**
     * Defaults to false when built with the no-argument constructor.
     */
    private boolean enableStartTLS;

    /**
     * This is the full check: a non-blank smtpUsername with a blank smtpPassword is reported as a
     * missing smtpPassword.
     */
    public static void validate(MailProperties mailProperties, boolean verifyEmailTo) {
        validateInternal(mailProperties, verifyEmailTo, true);
    }

    /**
     * This is the same check without the username/password pairing, so a blank password passes
     * even when a username is set.
     */
    public static void validateBtpSending(MailProperties mailProperties, boolean verifyEmailTo) {
        validateInternal(mailProperties, verifyEmailTo, false);
    }

    private static void validateInternal(
        MailProperties mailProperties,
        boolean verifyEmailTo,
        boolean validatePasswordUsername
    ) {
        if (mailProperties == null) {
            throw new ApplicationException("Email properties are not valid. The SMTP server is not configured.");
        }
        // Names are added in field order, so with a blank emailFrom and a null mailProtocol the
        // message ends with "emailFrom, mailProtocol".
        List<String> missingFieldList = new ArrayList<>();
        if (StringUtils.isBlank(mailProperties.emailFrom)) {
            missingFieldList.add("emailFrom");
        }
        // emailTo is required only when the caller asks for it, so settings without a fixed
        // recipient can still pass.
        if (verifyEmailTo && StringUtils.isBlank(mailProperties.emailTo)) {
            missingFieldList.add("emailTo");
        }
        if (mailProperties.mailProtocol == null) {
            missingFieldList.add("mailProtocol");
        }
        if (StringUtils.isBlank(mailProperties.smtpHost)) {
            missingFieldList.add("smtpHost");
        }
        if (validatePasswordUsername && StringUtils.isNotBlank(mailProperties.smtpUsername) && StringUtils.isBlank(mailProperties.smtpPassword)) {
            missingFieldList.add("smtpPassword");
        }
        if (!missingFieldList.isEmpty()) {
            throw new ApplicationException("Email properties are not valid. The following parameters are missing: " + StringUtils.join(missingFieldList, ", "));
        }
    }
}
