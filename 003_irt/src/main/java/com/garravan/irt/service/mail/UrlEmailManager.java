/*
 * Builds SMTP endpoint URI strings from mail settings and per-message recipients. One path returns
 * a function that captures the recipient, content type and optional cc, and renders the URI later
 * from whichever MailProperties it is applied to. The other path renders at once for token login,
 * taking host, port, sender and token from endpoint details and forcing STARTTLS and XOAUTH2. Both
 * paths use the protocol's enum name as the scheme and wrap addresses and credentials in RAW(...).
 * Both append cc only when it is non-blank and fall back to text/html for a blank content type.
 */
package com.garravan.irt.service.mail;

import com.garravan.irt.email.domain.DestinationServiceEndpointDetails;
import com.garravan.irt.email.domain.MailSendRequest;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class UrlEmailManager {

    private static final String DEFAULT_CONTENT_TYPE = "text/html";
    private static final String XOAUTH2 = "XOAUTH2";

    public Function<MailProperties, String> defineSmtpUrlCreator(String emailTo, String typeOfContent) {
        // A null cc means the resulting URI carries no cc parameter.
        return defineSmtpUrlCreator(emailTo, typeOfContent, null);
    }

    public Function<MailProperties, String> defineSmtpUrlCreator(String emailTo, String typeOfContent, String cc) {
        // Nothing is read from the properties until the function is applied, so a null
        // mailProtocol only throws a NullPointerException at name() at that point.
        return mailProperties -> this.buildMailUrl(mailProperties, emailTo, typeOfContent, cc);
    }

    private String buildMailUrl(MailProperties mailProperties, String emailTo, String typeOfContent, String cc) {
        StringBuilder mailUrlBuilder = new StringBuilder();
        mailUrlBuilder
            .append(mailProperties.getMailProtocol().name())
            .append("://")
            .append(mailProperties.getSmtpHost())
            .append(":")
            .append(mailProperties.getSmtpPort())
            .append("?from=RAW(")
            .append(mailProperties.getEmailFrom())
            .append(")")
            .append("&to=RAW(")
            .append(emailTo)
            .append(")");
        if (StringUtils.isNotBlank(cc)) {
            mailUrlBuilder
                .append("&cc=RAW(")
                .append(cc)
                .append(")");
        }
        // Any non-blank value is used verbatim, with no check that it is a valid MIME type.
        String finalizedContentType = StringUtils.isNotBlank(typeOfContent) ? typeOfContent : DEFAULT_CONTENT_TYPE;
        mailUrlBuilder
            .append("&contentType=")
            .append(finalizedContentType)
            .append("&mail.smtp.starttls.enable=")
            .append(mailProperties.isEnableStartTLS());
        String username = mailProperties.getSmtpUsername();
        // Username and password are added only for a non-blank username, and the password is
        // appended as it is, even when blank.
        if (StringUtils.isNotBlank(username)) {
            String password = mailProperties.getSmtpPassword();
            mailUrlBuilder
                .append("&username=RAW(")
                .append(username)
                .append(")")
                .append("&password=RAW(")
                .append(password)
                .append(")");
        }
        return mailUrlBuilder.toString();
    }

    /**
     * Here the username comes from MailProperties, while the host, port and sender come from the
     * endpoint details. The token fills the password slot, and the STARTTLS flag in MailProperties
     * is not consulted.
     */
    public String buildMailUrlForOauth(MailProperties mailProperties, MailSendRequest mailSendRequest, DestinationServiceEndpointDetails destinationServiceEndpointDetails) {
        StringBuilder mailUrlBuilder = new StringBuilder();
        mailUrlBuilder
            .append(mailProperties.getMailProtocol().name())
            .append("://")
            .append(destinationServiceEndpointDetails.getDestinationHost())
            .append(":")
            .append(destinationServiceEndpointDetails.getDestinationPort())
            .append("?username=RAW(")
            .append(mailProperties.getSmtpUsername())
            .append(")")
            .append("&password=RAW(")
            .append(destinationServiceEndpointDetails.getToken())
            .append(")")
            .append("&mail.smtp.auth=true")
            .append("&mail.smtp.starttls.enable=true")
            .append("&mail.smtp.starttls.required=true")
            .append("&from=RAW(")
            .append(destinationServiceEndpointDetails.getMailFrom())
            .append(")")
            .append("&to=RAW(")
            .append(mailSendRequest.getEmailTo())
            .append(")")
            .append("&mail.smtp.auth.mechanisms=")
            .append(XOAUTH2);
        if (StringUtils.isNotBlank(mailSendRequest.getCc())) {
            mailUrlBuilder
                .append("&cc=RAW(")
                .append(mailSendRequest.getCc())
                .append(")");
        }
        // This gives the same fallback as buildMailUrl. Here the content type comes last, after
        // the optional cc.
        String finalizedContentType = StringUtils.defaultIfBlank(mailSendRequest.getTypeOfContent(), DEFAULT_CONTENT_TYPE);
        mailUrlBuilder
            .append("&contentType=")
            .append(finalizedContentType);
        return mailUrlBuilder.toString();
    }
}
