package com.garravan.irt.email.factory;

import com.garravan.irt.email.CloudConnectorEmailSender;
import com.garravan.irt.email.DirectEmailSender;
import com.garravan.irt.email.EmailSender;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class EmailSenderFactory {

    /**
     * When the property is absent it defaults to false, so the direct sender is used.
     */
    @Value("${irt.cloud-connector.use-for-smtp-integration:false}")
    private boolean useCloudConnectorForSmtpIntegration;

    private final CloudConnectorEmailSender cloudConnectorEmailSender;

    private final DirectEmailSender directEmailSender;

    /**
     * Based on the value set in property "irt.cloud-connector.use-for-smtp-integration", it returns the specific instance of
     * EmailSender which will be used to send email.
     *
     *
     * @return the specific EmailSender instance which will be used to send email
     */
    public EmailSender createEmailSender(){
        if (useCloudConnectorForSmtpIntegration) {
            return cloudConnectorEmailSender;
        } else {
            return directEmailSender;
        }
    }
}
