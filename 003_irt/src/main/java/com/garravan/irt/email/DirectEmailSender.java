/*
 * Sends a mail request through an Apache Camel mail endpoint. When an email destination name is
 * configured, the request is checked for BTP sending and the endpoint URL is built by
 * UrlEmailManager from the destination's details. Otherwise the request is checked normally and
 * its own smtpUrlCreator builds the URI. The exchange's in message then gets the body, headers and
 * attachments, and a producer made from the endpoint processes it. A failed exchange is rethrown,
 * and every failure is logged and wrapped in an ApplicationException.
 */
package com.garravan.irt.email;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.DestinationServiceEndpointDetails;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.UrlEmailManager;
import com.sap.cloud.sdk.cloudplatform.connectivity.Destination;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationAccessor;

import io.micrometer.common.util.StringUtils;

import jakarta.annotation.PostConstruct;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Producer;
import org.apache.camel.attachment.AttachmentMessage;
import org.apache.camel.attachment.DefaultAttachment;
import org.apache.camel.component.mail.MailEndpoint;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@RequiredArgsConstructor
@Service
public class DirectEmailSender implements EmailSender {

    private final CamelContext camelContext;

    /**
     * Field-injected with an empty default; the empty case selects the smtpUrlCreator branch in
     * createMailEndpoint.
     */
    @Value("${irt.cloud-connector.email-destination-name:}")
    private String emailDestinationName;

    private UrlEmailManager urlEmailManager;

    /**
     * sendEmail relies on this having run, since urlEmailManager is not set by the constructor.
     */
    @PostConstruct
    private void init() {
        this.urlEmailManager = new UrlEmailManager();
    }

    @Override
    public void sendEmail(MailSendRequest mailSendRequest) throws Exception {
        log.debug("#sendEmail: {}", mailSendRequest);
        try {
            Endpoint endpoint = createMailEndpoint(mailSendRequest);
            Exchange exchange = endpoint.createExchange();
            prepareAttachmentMessage(mailSendRequest, exchange);
            sendViaEndpoint(endpoint, exchange, mailSendRequest);
        } catch (Exception e) {
            log.error(String.format("Can't send email notification to %s", mailSendRequest.getEmailTo()), e);
            // Keeps the cause and reuses its message, so failures from handleFailedExchange are
            // logged there and again here.
            throw new ApplicationException(e.getMessage(), e);
        }
    }

    private Endpoint createMailEndpoint(MailSendRequest mailSendRequest) {
        MailProperties mailProperties = mailSendRequest.getMailProperties();
        // For example, a configured name such as "mail-dest" takes the destination branch with
        // validateBtpSending, while an unset property takes the plain validate branch.
        if (StringUtils.isNotBlank(emailDestinationName)) {
            MailProperties.validateBtpSending(mailSendRequest.getMailProperties(), mailSendRequest.isCheckEmailTo());
            DestinationServiceEndpointDetails destinationServiceEndpointDetails = new DestinationServiceEndpointDetails();
            Destination destination = DestinationAccessor.getDestination(emailDestinationName);
            destinationServiceEndpointDetails.populateDestinationServiceEndpointDetailsFromDestination(destination);
            String url = urlEmailManager.buildMailUrlForOauth(mailProperties, mailSendRequest, destinationServiceEndpointDetails);
            return camelContext.getEndpoint(url, MailEndpoint.class);
        } else {
            MailProperties.validate(mailSendRequest.getMailProperties(), mailSendRequest.isCheckEmailTo());
            // The request supplies its own function that turns the mail properties into a Camel
            // endpoint URI.
            String baseUri = mailSendRequest.getSmtpUrlCreator()
                .apply(mailProperties);
            return camelContext.getEndpoint(baseUri);
        }
    }

    private void sendViaEndpoint(Endpoint endpoint, Exchange exchange, MailSendRequest mailSendRequest) throws Exception {
        // The producer is created and started by hand, outside any route, and try-with-resources
        // closes it after the single exchange.
        try (Producer producer = endpoint.createProducer()) {
            log.debug("Trying to send email to {}", mailSendRequest.getEmailTo());
            producer.start();
            producer.process(exchange);
            // Camel records processing errors on the exchange instead of throwing, so the result
            // has to be checked here.
            if (exchange.isFailed()) {
                handleFailedExchange(exchange, mailSendRequest.getEmailTo());
            }
        }
    }

    private void prepareAttachmentMessage(MailSendRequest mailSendRequest, Exchange exchange) {
        // Reads the in message through its attachment-capable view, so files can be added to it.
        AttachmentMessage in = exchange.getIn(AttachmentMessage.class);
        in.setBody(mailSendRequest.getEmailBody());
        setAttachmentMessageHeaders(mailSendRequest, in);
        setAttachments(mailSendRequest, in);
    }

    private void setAttachmentMessageHeaders(MailSendRequest mailSendRequest, AttachmentMessage in) {
        for (Map.Entry<String, String> headerToValue : mailSendRequest.getHeaders()
            .entrySet()) {
            in.setHeader(headerToValue.getKey(), headerToValue.getValue());
        }
    }

    private void setAttachments(MailSendRequest mailSendRequest, AttachmentMessage in) {
        // A null or empty list leaves the message with only its body.
        if (CollectionUtils.isEmpty(mailSendRequest.getAttachments())) {
            return;
        }

        for (Attachment attachment : mailSendRequest.getAttachments()) {
            String fileName = attachment.getFileNameWithExtension();
            DefaultAttachment defaultAttachment = new DefaultAttachment(new ByteArrayDataSource(attachment.getOriginalPayload(), attachment.getType()));
            // Sets the disposition explicitly with a quoted name; for example, "report.pdf" gives
            // attachment; filename="report.pdf". The same name is the attachment's key.
            defaultAttachment.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", fileName));
            in.addAttachmentObject(fileName, defaultAttachment);
        }
    }

    private void handleFailedExchange(Exchange exchange, String recipient) throws Exception {
        Exception exception = exchange.getException();
        if (exception != null) {
            log.error("Email notification to {} was not sent.", recipient, exception);
            throw exception;
        } else {
            // Covers a failed exchange with no recorded exception, so the caller still gets an
            // error naming the recipient.
            String errorMessage = "Email notification to " + recipient + " was not sent due to an unknown error.";
            log.error(errorMessage);
            throw new Exception(errorMessage);
        }
    }
}
