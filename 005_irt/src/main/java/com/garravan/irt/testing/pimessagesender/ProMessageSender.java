/*
 * Sends one test message to an agent's XI SOAP adapter servlet and reports the outcome.
 * sendMessage creates a message ID and a GMT send time. createRequestEntity wraps these and the
 * header IDs into a two-part multipart body: a SOAP envelope plus the raw payload, linked by a
 * shared content ID. sendMessage then builds the servlet URL from the agent's connection
 * properties and the sender channel, and posts with basic auth. Whatever happens inside its try
 * block becomes a SendMessageResult carrying that same message ID and time.
 */
package com.garravan.irt.testing.pimessagesender;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.testing.pimessagesender.dto.SendMessageResult;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.garravan.irt.util.ProBaseClientUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.ByteArrayBody;
import org.apache.hc.client5.http.entity.mime.FormBodyPart;
import org.apache.hc.client5.http.entity.mime.FormBodyPartBuilder;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProMessageSender {

    /**
     * Produces GMT time with millisecond precision and a literal trailing Z. FastDateFormat is
     * thread-safe, so the one shared instance can serve concurrent calls.
     */
    private static final FastDateFormat DATE_FORMAT_WITH_MILLISECONDS = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("GMT"));

    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;

    /**
     * Spring injects the factory registered under the on-premise qualifier; the TLS strategy is
     * passed to it on every client creation.
     */
    public ProMessageSender(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration")
        HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy
    ) {
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
    }

    /**
     * Failures inside the try block return a result instead of throwing. statusCode is the HTTP
     * code when a response arrived and null when sending threw. Exceptions from building the
     * entity, reading connection properties or formatting the URL still propagate.
     */
    public SendMessageResult sendMessage(
        Agent agent,
        CommunicationChannelID xiSenderChannelId,
        MessageHeaderID messageHeaderID,
        ProcessingType processingType,
        byte[] content
    ) throws Exception {
        // Only the payload length is logged; ArrayUtils.getLength returns 0 for a null array.
        log.debug("#sendMessage(Agent agent, CommunicationChannelID xiSenderChannelId, MessageHeaderID messageHeaderID, ProcessingType processingType, byte[] content): {}, {}, {}, {}, {}", agent, xiSenderChannelId, messageHeaderID, processingType, ArrayUtils.getLength(content));

        // The same messageId and timeSent go into the SOAP header and into the returned result, so
        // the result names exactly the message posted.
        String messageId = UUID.randomUUID().toString();
        String timeSent = DATE_FORMAT_WITH_MILLISECONDS.format(new Date());

        HttpEntity sendXiMessageRequestEntity = createRequestEntity(
            messageId,
            messageHeaderID,
            processingType,
            timeSent,
            content
        );

        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);

        // The channel query is party:component:channel, and a blank party leaves the first slot
        // empty. For example, protocol HTTPS, blank party, component BC and channel CH give an
        // https URL ending in channel=:BC:CH.
        String url = String.format("%s://%s:%s/XISOAPAdapter/MessageServlet?channel=%s:%s:%s",
            connectionProperties.getProtocol().toLowerCase(),
            connectionProperties.getHost(),
            connectionProperties.getPort(),
            StringUtils.isBlank(xiSenderChannelId.getPartyID()) ? "" : xiSenderChannelId.getPartyID(),
            xiSenderChannelId.getComponentID(),
            xiSenderChannelId.getChannelID()
        );

        try {
            // A new client is built for every call; any exception from here on becomes a result
            // with a null status.
            HttpClient httpClient = httpClientsFactory.createHttpClient(tlsSocketStrategy);

            HttpPost sendXiMessageRequest = new HttpPost(url);
            sendXiMessageRequest.setEntity(sendXiMessageRequestEntity);
            sendXiMessageRequest.setHeader(ProBaseClientUtils.createBasicAuthHeader(agent));

            return httpClient.execute(sendXiMessageRequest, (response) -> {

                int statusCode = response.getCode();

                String errorMessage = null;

                // Only 200 counts as success; any other code, including other 2xx codes, stores
                // the UTF-8 response body as errorMessage.
                if (statusCode != HttpStatus.SC_OK) {
                    errorMessage = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    log.warn("Status code: {}, errorMessage: {}", statusCode, errorMessage);
                }

                return new SendMessageResult(messageHeaderID.toString(), agent.getSystemId(), messageId, timeSent, statusCode, errorMessage);
            });

        } catch (Exception ex) {
            log.error("Can't send message successfully: ", ex);
            // statusCode stays null here, telling a request that never got a response apart from
            // an HTTP error status.
            return new SendMessageResult(messageHeaderID.toString(), agent.getSystemId(), messageId, timeSent, null, ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * The envelope's manifest points at the payload through cid:payloadId, and the same payloadId
     * is the payload part's Content-ID, so the two must stay equal.
     */
    private HttpEntity createRequestEntity(
        String messageId,
        MessageHeaderID testObjectHeader,
        ProcessingType processingType,
        String timeSent,
        byte[] content
    ) {
        // Generated per request, independent of messageId.
        String payloadId = UUID.randomUUID().toString();

        // A blank sender party becomes empty. The receiver block is left out only when receiver
        // party and component are both blank; inside it, a blank or '*' value becomes empty, so
        // party '*' with component R gives an empty Party and Service R. The QueueId is the
        // current epoch milliseconds.
        String filledTemplate = String.format(
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soapenv:Header>" +
            "<sap:Main xmlns:sap='http://sap.com/xi/XI/Message/30'" +
            " versionMajor='3'" +
            " versionMinor='1'" +
            " soapenv:mustUnderstand='1'>" +
            "<sap:MessageClass>ApplicationMessage</sap:MessageClass>" +
            "<sap:ProcessingMode>asynchronous</sap:ProcessingMode>" +
            "<sap:MessageId>%s</sap:MessageId>" +
            "<sap:TimeSent>%s</sap:TimeSent>" +
            "<sap:Sender>" +
            "<sap:Party agency='http://sap.com/xi/XI' scheme='XIParty'>%s</sap:Party>" +
            "<sap:Service>%s</sap:Service>" +
            "</sap:Sender>%s" +
            "<sap:Interface namespace='%s'>%s</sap:Interface>" +
            "</sap:Main>" +
            "<sap:ReliableMessaging xmlns:sap='http://sap.com/xi/XI/Message/30' soapenv:mustUnderstand='1'>" +
            "<sap:QualityOfService>%s</sap:QualityOfService>" +
            "<sap:QueueId>%s</sap:QueueId>" +
            "</sap:ReliableMessaging>" +
            "</soapenv:Header>" +
            "<soapenv:Body>" +
            "<sap:Manifest xmlns:sap=\"http://sap.com/xi/XI/Message/30\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">" +
            "<sap:Payload xlink:type=\"simple\" xlink:href=\"cid:%s\">" +
            "<sap:Name>MainDocument</sap:Name>" +
            "<sap:Description/>" +
            "<sap:Type>Application</sap:Type>" +
            "</sap:Payload>" +
            "</sap:Manifest>" +
            "</soapenv:Body>" +
            "</soapenv:Envelope>",
            messageId,
            timeSent,
            StringUtils.isBlank(testObjectHeader.getSenderPartyID()) ? "" : testObjectHeader.getSenderPartyID(),
            testObjectHeader.getSenderComponentID(),
            (
                (
                    StringUtils.isBlank(testObjectHeader.getReceiverPartyID()) &&
                        StringUtils.isBlank(testObjectHeader.getReceiverComponentID())
                )
                    ? ""
                    : String.format(
                    "<sap:Receiver><sap:Party agency='' scheme=''>%s</sap:Party><sap:Service>%s</sap:Service></sap:Receiver>",
                    (
                        !StringUtils.isBlank(testObjectHeader.getReceiverPartyID()) &&
                            !"*".equals(testObjectHeader.getReceiverPartyID())
                    )
                        ? testObjectHeader.getReceiverPartyID()
                        : "",
                    (
                        !StringUtils.isBlank(testObjectHeader.getReceiverComponentID()) &&
                            !"*".equals(testObjectHeader.getReceiverComponentID())
                    )
                        ? testObjectHeader.getReceiverComponentID()
                        : ""
                )
            ),
            testObjectHeader.getInterfaceNamespace(),
            testObjectHeader.getInterfaceName(),
            processingType.getTitle(),
            System.currentTimeMillis(),
            payloadId
        );

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        // The envelope is encoded as UTF-8; the last argument only sets the part's file name.
        ByteArrayBody soapEnvelopBody = new ByteArrayBody(
            filledTemplate.getBytes(StandardCharsets.UTF_8),
            ContentType.TEXT_XML,
            "metadata"
        );
        FormBodyPart soapEnvelopBodyPart = FormBodyPartBuilder
            .create("metadataBodyPart", soapEnvelopBody)
            .build();
        multipartEntityBuilder.addPart(soapEnvelopBodyPart);

        // Payload bytes are sent unchanged; the ISO-8859-1 charset only labels them and does not
        // re-encode content.
        ByteArrayBody payloadBody = new ByteArrayBody(
            content,
            ContentType.parse("text/xml;charset=ISO-8859-1"),
            "body"
        );
        FormBodyPart payloadBodyPart = FormBodyPartBuilder
            .create("metadataBodyPart", payloadBody)
            .addField("Content-ID", payloadId)
            .build();

        multipartEntityBuilder.addPart(payloadBodyPart);

        return multipartEntityBuilder.build();
    }
}
