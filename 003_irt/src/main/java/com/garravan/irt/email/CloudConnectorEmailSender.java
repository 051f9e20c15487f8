/*
 * Sends a mail request as a MIME message over SMTP. It reads the host, port, sender and
 * credentials from a destination looked up by the configured name, and opens connections through
 * an SmtpClientsFactory built from the location id and token flows. sendEmail checks for the
 * token-flow bean and a recipient, then fills the endpoint details. sendEmailToDestination then
 * picks the OAuth2 path or the basic/no-auth path by the destination's authentication type. Both
 * paths build the same message in createMimeMessage and send it to all its recipients through an
 * SMTPTransport. Any failure while sending is rethrown as an ApplicationException.
 */
package com.garravan.irt.email;

import com.garravan.integration.common.factory.SmtpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.MailProtocol;
import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.DestinationServiceEndpointDetails;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.CloudConnectorSocketFactory;
import com.sap.cloud.sdk.cloudplatform.connectivity.Destination;
import com.sap.cloud.sdk.cloudplatform.connectivity.DestinationAccessor;
import com.sap.cloud.security.xsuaa.tokenflows.XsuaaTokenFlows;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.angus.mail.smtp.SMTPTransport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class CloudConnectorEmailSender implements EmailSender {

    /**
     * Optional bean; when it is absent, sendEmail only logs a warning and returns, so the caller
     * gets no exception and no mail is sent.
     */
    private final XsuaaTokenFlows xsuaaTokenFlows;
    /**
     * Both properties default to an empty string when unset.
     */
    private final String emailDestinationName;
    private final String locationId;

    public CloudConnectorEmailSender(
        @Autowired(required = false) XsuaaTokenFlows xsuaaTokenFlows,
        @Value("${irt.cloud-connector.email-destination-name:}") String emailDestinationName,
        @Value("${irt.cloud-connector.locationId:}") String locationId
    ) {
        this.xsuaaTokenFlows = xsuaaTokenFlows;
        this.emailDestinationName = emailDestinationName;
        this.locationId = locationId;
    }

    @Override
    public void sendEmail(MailSendRequest mailSendRequest) throws Exception {
        log.debug("#sendEmail: mailSendRequest={}", mailSendRequest);
        if (xsuaaTokenFlows == null) {
            log.warn("Email can't be sent because cloud connector configuration wasn't found");
            return;
        }
        // Runs before the destination lookup and outside the try in sendEmailToDestination, so a
        // blank recipient surfaces as a plain IllegalArgumentException rather than an
        // ApplicationException.
        validateSentTo(mailSendRequest.getEmailTo());
        DestinationServiceEndpointDetails destinationServiceEndpointDetails = new DestinationServiceEndpointDetails();

        Destination destination = DestinationAccessor.getDestination(emailDestinationName);
        destinationServiceEndpointDetails.populateDestinationServiceEndpointDetailsFromDestination(destination);

        SmtpClientsFactory smtpClientsFactory = SmtpClientsFactory.getForBtpToOnPremiseIntegration(locationId, xsuaaTokenFlows);
        sendEmailToDestination(smtpClientsFactory, mailSendRequest, destinationServiceEndpointDetails);
    }

    private void sendEmailToDestination(
        SmtpClientsFactory smtpClientsFactory,
        MailSendRequest mailSendRequest,
        DestinationServiceEndpointDetails destinationServiceEndpointDetails
    ) {
        try {
            // Only OAUTH2_CLIENT_CREDENTIALS takes the OAuth path; every other type goes to the
            // basic/no-auth path, which then decides between basic and no authentication itself.
            if (destinationServiceEndpointDetails.getAuthenticationType() == DestinationServiceEndpointDetails.AuthenticationType.OAUTH2_CLIENT_CREDENTIALS) {
                sendEmailWithOAuth(destinationServiceEndpointDetails, smtpClientsFactory, mailSendRequest);
            } else {
                sendEmailWithBasicOrNoAuth(destinationServiceEndpointDetails, smtpClientsFactory, mailSendRequest);
            }
        } catch (Exception e) {
            // The original exception is kept as the cause and its message is copied into the new
            // one.
            throw new ApplicationException(String.format("send email to destination failed with msg %s", e.getMessage()), e);
        }
        // Reached only on success, since the catch always rethrows.
        log.debug("message sent to {}", mailSendRequest.getEmailTo());
    }


    private void sendEmailWithBasicOrNoAuth(
        DestinationServiceEndpointDetails details,
        SmtpClientsFactory smtpFactory,
        MailSendRequest request
    ) throws IOException, MessagingException {
        // The socket comes from the factory and is connected to the destination host and port
        // before any session exists. It is then handed to transport.connect(socket), so SMTP runs
        // over this connection instead of one the session opens. Try-with-resources closes the
        // transport first, then the socket.
        try (Socket socket = smtpFactory.createAuthorizedSocks5ProxySocket()) {
            socket.connect(
                new InetSocketAddress(details.getDestinationHost(), details.getDestinationPort())
            );
            Session session = createSession(details);
            MimeMessage message = createMimeMessage(request, details.getMailFrom(), session);

            // The cast is needed because connect(Socket) exists on the Angus SMTPTransport, not on
            // the generic Transport.
            try (SMTPTransport transport = (SMTPTransport) session.getTransport(MailProtocol.smtp.name())) {
                transport.connect(socket);
                transport.sendMessage(message, message.getAllRecipients());
            }
        }
    }

    private void sendEmailWithOAuth(
        DestinationServiceEndpointDetails destinationServiceEndpointDetails,
        SmtpClientsFactory smtpFactory,
        MailSendRequest mailSendRequest
    ) throws MessagingException {
        // Unlike the basic path, no socket is passed in. Connections come from the socket factory
        // set in the session properties, and connect() takes the host and port from those
        // properties.
        Session session = createOAuth2Session(destinationServiceEndpointDetails, smtpFactory);
        MimeMessage message = createMimeMessage(mailSendRequest, destinationServiceEndpointDetails.getMailFrom(), session);
        try (SMTPTransport transport = (SMTPTransport) session.getTransport(MailProtocol.smtp.name())) {
            transport.connect();
            transport.sendMessage(message, message.getAllRecipients());
        }
    }

    private Session createOAuth2Session(
        DestinationServiceEndpointDetails destinationServiceEndpointDetails,
        SmtpClientsFactory smtpClientsFactory
    ) {
        Properties props = new Properties();
        props.put("mail.smtp.host", destinationServiceEndpointDetails.getDestinationHost());
        props.put("mail.smtp.port", String.valueOf(destinationServiceEndpointDetails.getDestinationPort()));
        props.put("mail.smtp.auth", "true");
        // With XOAUTH2, the password half of the PasswordAuthentication below is sent as the
        // token, so getToken must hold a bearer token rather than a password.
        props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        props.put("mail.smtp.starttls.enable", "true");
        // The value is a factory object, not a class name, so every socket this session opens goes
        // through CloudConnectorSocketFactory wrapping the same SmtpClientsFactory.
        props.put("mail.smtp.socketFactory", new CloudConnectorSocketFactory(smtpClientsFactory));

        // getInstance builds a new session on each send, so these properties and the authenticator
        // never mix with other sends. The sender and token are read from the details only when the
        // transport asks for authentication.
        return Session.getInstance(
            props,
            new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(
                        destinationServiceEndpointDetails.getMailFrom(),
                        destinationServiceEndpointDetails.getToken()
                    );
                }
            }
        );
    }

    /**
     * No host or port is set here, because this session only ever connects over the socket passed
     * in sendEmailWithBasicOrNoAuth. Only BASIC_AUTHENTICATION gets an authenticator and
     * mail.smtp.auth; any other type sends without authentication.
     */
    private Session createSession(DestinationServiceEndpointDetails destinationServiceEndpointDetails) {
        if (destinationServiceEndpointDetails.getAuthenticationType().equals(DestinationServiceEndpointDetails.AuthenticationType.BASIC_AUTHENTICATION)) {
            Authenticator authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(destinationServiceEndpointDetails.getUserName(), destinationServiceEndpointDetails.getPassword());
                }
            };
            return Session.getInstance(createPropertiesWithAuth(), authenticator);
        }
        return Session.getInstance(createProperties());
    }

    private MimeMessage createMimeMessage(
        MailSendRequest mailSendRequest,
        String mailFrom,
        Session session
    ) throws MessagingException {
        MimeMessage mimeMessage = new MimeMessage(session);
        mimeMessage.setFrom(new InternetAddress(mailFrom));
        mimeMessage.addRecipients(Message.RecipientType.TO, mailSendRequest.getEmailTo());
        if (StringUtils.isNotBlank(mailSendRequest.getCc())) {
            mimeMessage.addRecipients(Message.RecipientType.CC, mailSendRequest.getCc());
        }
        // Headers are applied after the recipients and setHeader replaces same-named headers, so a
        // map entry such as "Cc" overrides the addresses set above.
        setMimeMessageHeaders(mailSendRequest, mimeMessage);
        // With no attachments (null or empty list), the body is the whole message content.
        // Otherwise a multipart is built with the body as its first part, followed by one part per
        // attachment.
        if (CollectionUtils.isEmpty(mailSendRequest.getAttachments())) {
            mimeMessage.setContent(mailSendRequest.getEmailBody(), mailSendRequest.getTypeOfContent());
        } else {
            log.debug("body contains attachments {}", mailSendRequest.getAttachments());
            Multipart multipart = new MimeMultipart();

            // A null or whitespace-only body becomes an empty text part, so the multipart always
            // has a body part.
            String emailBody = StringUtils.isNotBlank(mailSendRequest.getEmailBody()) ?
                mailSendRequest.getEmailBody() : "";
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setContent(emailBody, mailSendRequest.getTypeOfContent());
            multipart.addBodyPart(mimeBodyPart);

            setAttachments(mailSendRequest, multipart);
            mimeMessage.setContent(multipart);
        }
        return mimeMessage;
    }

    private void setMimeMessageHeaders(MailSendRequest mailSendRequest, MimeMessage mimeMessage) throws MessagingException {
        for (Map.Entry<String, String> headerEntry : mailSendRequest.getHeaders().entrySet()) {
            mimeMessage.setHeader(headerEntry.getKey(), headerEntry.getValue());
        }
    }

    private void setAttachments(MailSendRequest mailSendRequest, Multipart multipart) throws MessagingException {
        for (Attachment attachment : mailSendRequest.getAttachments()) {
            MimeBodyPart attachPart = new MimeBodyPart();
            // The attachment bytes are wrapped with their declared MIME type, and the file name
            // becomes the part's filename in the message.
            DataSource source = new ByteArrayDataSource(attachment.getOriginalPayload(), attachment.getType());
            attachPart.setDataHandler(new DataHandler(source));
            attachPart.setFileName(attachment.getFileNameWithExtension());
            multipart.addBodyPart(attachPart);
        }
    }

    private Properties createProperties() {
        Properties props = new Properties();
        props.put("mail.transport.protocol", MailProtocol.smtp);
        props.put("mail.mime.charset", "UTF-8");
        return props;
    }

    private Properties createPropertiesWithAuth() {
        Properties props = createProperties();
        // Tells the transport to authenticate, using the authenticator passed to the session in
        // createSession.
        props.put(
            "mail.smtp.auth",
            Boolean.toString(true)
        );
        return props;
    }

    /**
     * Blank covers null, the empty string and whitespace-only input.
     */
    private void validateSentTo(String emailTo) {
        if (StringUtils.isBlank(emailTo)) {
            throw new IllegalArgumentException(
                "The 'emailTo' parameter is missing. Please include a valid email address as the 'emailTo' argument."
            );
        }
    }
}
