package com.garravan.irt.service;

import com.garravan.irt.common.model.enumeration.MailProtocol;
import com.garravan.irt.service.mail.MailProperties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * SMTP settings of the application used for notifications (alerts, transports), read from the
 * irt.mail.* settings.
 */
@Service
public class MailPropertiesService {

    @Value("${irt.mail.email-from:}")
    private String emailFrom;
    @Value("${irt.mail.protocol:smtp}")
    private MailProtocol mailProtocol;
    @Value("${irt.mail.smtp-host:}")
    private String smtpHost;
    @Value("${irt.mail.smtp-port:25}")
    private int smtpPort;
    @Value("${irt.mail.smtp-username:}")
    private String smtpUsername;
    @Value("${irt.mail.smtp-password:}")
    private String smtpPassword;
    @Value("${irt.mail.enable-start-tls:false}")
    private boolean enableStartTls;

    /**
     * @return a new instance on each call, so callers may set the recipient on it; emailTo is empty
     */
    public MailProperties getMailProperties() {
        return new MailProperties(emailFrom, null, mailProtocol, smtpHost, smtpPort, smtpUsername, smtpPassword, enableStartTls);
    }
}
