/*
 * Package-private base for the services that send mail. sendEmail joins the recipients, fills a
 * MailSendRequest from the current mail properties for HTML content, and passes it to a sender
 * created by EmailSenderFactory.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.UrlEmailManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends the HTML notification mails of transports with the organization's mail settings. A mail
 * that cannot be sent is logged and does not fail the caller.
 */
@Slf4j
abstract class AbstractEmailNotificationService {

    private static final String CONTENT_TYPE = "text/html";

    private final EmailSenderFactory emailSenderFactory;
    private final MailPropertiesService mailPropertiesService;
    /**
     * Each service instance gets its own UrlEmailManager, created here rather than injected; it
     * builds the SMTP URL creator for every mail.
     */
    private final UrlEmailManager urlEmailManager = new UrlEmailManager();

    protected AbstractEmailNotificationService(EmailSenderFactory emailSenderFactory, MailPropertiesService mailPropertiesService) {
        this.emailSenderFactory = emailSenderFactory;
        this.mailPropertiesService = mailPropertiesService;
    }

    protected void sendEmail(String subject, String recipient, String body) {
        // Shortcut for a single recipient with no CC; the empty CC list becomes a null cc in the
        // overload.
        sendEmail(subject, Collections.singletonList(recipient), Collections.emptyList(), body);
    }

    protected void sendEmail(String subject, List<String> recipients, List<String> ccList, String body) {
        // Recipients are joined with commas, so [a, b] becomes "a,b".
        String emailTo = String.join(",", recipients);
        // A null or empty CC list becomes null rather than an empty string.
        String cc = ccList == null || ccList.isEmpty() ? null : String.join(",", ccList);
        // Every Exception from here on, including one thrown by the sender, is caught and logged,
        // so a failed send does not reach the caller.
        try {
            MailProperties mailProperties = mailPropertiesService.getMailProperties();
            // The sender checks the recipients on the mail properties as well.
            mailProperties.setEmailTo(emailTo);
            MailSendRequest mailSendRequest = new MailSendRequest();
            mailSendRequest.setMailProperties(mailProperties);
            mailSendRequest.setEmailBody(body);
            mailSendRequest.setEmailTo(emailTo);
            mailSendRequest.setCc(cc);
            mailSendRequest.setCheckEmailTo(true);
            mailSendRequest.setTypeOfContent(CONTENT_TYPE);
            // The URL creator is built from the same joined recipients, content type and cc as the
            // request, so both carry the same values.
            mailSendRequest.setSmtpUrlCreator(urlEmailManager.defineSmtpUrlCreator(emailTo, CONTENT_TYPE, cc));
            Map<String, String> headers = new HashMap<>();
            // A null subject is sent as an empty subject header.
            headers.put("subject", StringUtils.defaultString(subject));
            mailSendRequest.setHeaders(headers);
            // A new sender is created for every mail.
            emailSenderFactory.createEmailSender().sendEmail(mailSendRequest);
        } catch (Exception ex) {
            log.error(String.format("Can't send email notification '%s' to %s", subject, emailTo), ex);
        }
    }
}
