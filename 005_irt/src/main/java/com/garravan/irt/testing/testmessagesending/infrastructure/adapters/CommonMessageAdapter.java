/*
 * Sends test messages over HTTP through a client built by a caller-supplied factory, then links
 * each CPI send to its message processing log id. The iFlow path sends, resolves the log id from a
 * response header or, failing that, by searching logs on the request's correlation-id header, and
 * turns failures into CpiMessageProcessingException carrying that id. The API proxy path only
 * sends, with or without authentication. Further helpers set a default XML content type and wrap
 * XML bodies in a SOAP envelope.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.retry.RetryUtils;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpServerErrorException;

@Component
@Slf4j
@RequiredArgsConstructor
public class CommonMessageAdapter {

    /**
     * Request header whose value is used as the correlation id when searching processing logs.
     */
    private static final String SAP_MPL_CORRELATION_ID = "SAP_MplCorrelationId";

    /**
     * Response header that, when present, already names the processing log id, so no log search is
     * needed.
     */
    private static final String SAP_MESSAGE_PROCESSING_LOG_ID = "SAP_MessageProcessingLogID";

    private final MessageProcessingLogClient messageProcessingLogClient;

    public MessageSendingResult sendMessageToCpiIFlow(
            RequestContext requestContext,
            HttpEntity<byte[]> request,
            String url,
            HttpMethod httpMethod,
            MessageSenderFactory messageSenderFactory,
            boolean handleHttpError
    ) {
        ResponseEntity<String> responseEntity = null;
        try {
            responseEntity = messageSenderFactory
                    .createMessageSender()
                    .sendMessage(
                            requestContext,
                            url,
                            httpMethod,
                            request
                    );
        } catch (Exception ex) {
            // responseEntity is still null here because the send threw, so the id always comes
            // from the log search, which may include a two-second wait.
            String messageProcessingLogId = getProcessedMessageProcessingLog(
                    responseEntity, requestContext, request.getHeaders().getFirst(SAP_MPL_CORRELATION_ID)
            );
            // When the caller asks for it, a 5xx server error is not thrown but returned as an
            // ordinary result whose response is rebuilt from the exception's body, headers and
            // status; every other failure, or any failure with the flag off, is thrown.
            if (handleHttpError && ex instanceof HttpServerErrorException httpServerErrorException) {
                return MessageSendingResult
                        .builder()
                        .url(url)
                        .messageProcessingLogId(messageProcessingLogId)
                        .responseEntity(new ResponseEntity<>(
                                httpServerErrorException.getResponseBodyAsString(),
                                httpServerErrorException.getResponseHeaders(),
                                httpServerErrorException.getStatusCode()
                        ))
                        .build();
            }

            String errorMessage = String.format("Can't send message: %s", ExceptionUtils.getMessage(ex));
            log.warn(errorMessage, ex);
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        // The log id is resolved on this path too, so both the returned result and a non-2xx
        // exception can point at the processing log.
        String messageProcessingLogId = getProcessedMessageProcessingLog(
                responseEntity, requestContext, request.getHeaders().getFirst(SAP_MPL_CORRELATION_ID)
        );
        // A response that arrived without an exception but with a non-2xx status is still a
        // failure; the request line, status, headers and body go into the message.
        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            String errorMessage = String.format("Http request:%n%s", buildStringFromResponseEntity(url, httpMethod, responseEntity));
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        return MessageSendingResult
                .builder()
                .url(url)
                .messageProcessingLogId(messageProcessingLogId)
                .responseEntity(responseEntity)
                .build();
    }

    /**
     * Chooses between an authenticated and an unauthenticated send from the context's OAuth flag,
     * always targeting the context's iflmap URL; any failure is rewrapped as ApplicationException
     * with the cause's message appended.
     */
    public ResponseEntity<String> sendMessageToApiProxy(MessageSendingContext messageSendingContext) {
        try {
            if (messageSendingContext.isShouldUseOauth()) {
                return messageSendingContext.getMessageSenderFactory().createMessageSender().
                        sendMessage(
                                messageSendingContext.getRequestContext(),
                                messageSendingContext.getIflmapUrl(),
                                messageSendingContext.getHttpMethod(),
                                messageSendingContext.getRequest()
                        );
            } else {
                return messageSendingContext.getMessageSenderFactory().createMessageSender().
                        sendMessageWithoutAuthentication(
                                messageSendingContext.getRequestContext(),
                                messageSendingContext.getIflmapUrl(),
                                messageSendingContext.getHttpMethod(),
                                messageSendingContext.getRequest()
                        );
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while sending message: " + ex.getMessage(), ex);
        }
    }

    /**
     * Does nothing without headers or a charset, and leaves an existing Content-Type untouched;
     * otherwise, e.g. charset "UTF-8" gives "text/xml; charset=UTF-8".
     */
    public static void setDefaultXmlContentTypeIfMissing(HttpHeaders httpHeaders, String charset) {
        if (httpHeaders == null || StringUtils.isBlank(charset)) {
            return;
        }
        if (StringUtils.isNotBlank(httpHeaders.getFirst(HttpHeaders.CONTENT_TYPE))) {
            return;
        }
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "text/xml; charset=%s".formatted(charset));
    }

    /**
     * Returns the payload unchanged when its root element is an Envelope in any namespace, since
     * the XPath matches on local name only; otherwise the body is wrapped in a SOAP envelope with
     * an empty header.
     */
    public byte[] wrapToSoapEnvelopIfNecessary(byte[] messagePayload, String encoding) {
        try {
            Document document = XmlJdom2Utils.getDocument(messagePayload);
            Element envelopElement = XmlJdom2Utils
                    .getSingleElementByXPath(document, "/*[local-name()='Envelope']")
                    .orElse(null);
            if (envelopElement != null) {
                return messagePayload;
            }
            String stringifiedMessagePayload = new String(messagePayload, encoding);
            // A leading XML declaration and the whitespace after it are stripped, because a
            // declaration may only appear at the very start of a document and would make the
            // wrapped text invalid.
            stringifiedMessagePayload = stringifiedMessagePayload.replaceAll("^<\\?xml[^>]*\\?>\\s*", "");
            String soapEnvelopPayload = String.format(
                    """
                            <SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'>
                                <SOAP:Header/>
                                <SOAP:Body>
                            %s
                                </SOAP:Body>
                            </SOAP:Envelope>""",
                    stringifiedMessagePayload
            );
            messagePayload = soapEnvelopPayload.getBytes(encoding);
        } catch (IOException | JDOMException ex) {
            log.error("Can't wrap (or check) a message to soap envelope", ex);
        }
        return messagePayload;
    }

    /**
     * Resolution order: the processing-log-id response header, then a log search by correlation
     * id, then one more search after a two-second sleep, and null if all three give nothing.
     * Callers can therefore block for at least two seconds when the log is not yet visible.
     */
    public String getProcessedMessageProcessingLog(ResponseEntity<String> responseEntity,
                                                   RequestContext requestContext,
                                                   String correlationId) {
        if (responseEntity != null && responseEntity.getHeaders().getFirst(SAP_MESSAGE_PROCESSING_LOG_ID) != null) {
            return responseEntity.getHeaders().getFirst(SAP_MESSAGE_PROCESSING_LOG_ID);
        }

        Optional<MessageProcessingLog> messageProcessingLog = getFirstProcessedMessageProcessingLogByCorrelationId(requestContext, correlationId);
        if (messageProcessingLog.isPresent()) {
            return messageProcessingLog.get().getMessageGuid();
        }

        RetryUtils.sleep(2, TimeUnit.SECONDS);
        return getFirstProcessedMessageProcessingLogByCorrelationId(requestContext, correlationId)
                .map(MessageProcessingLog::getMessageGuid)
                .orElse(null);
    }

    /**
     * Searches processing logs filtered to this single correlation id and ordered by LogEnd,
     * keeping only the first returned item; an empty result gives an empty Optional.
     */
    public Optional<MessageProcessingLog> getFirstProcessedMessageProcessingLogByCorrelationId(RequestContext requestContext, String correlationId) {
        List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCriteria(
                requestContext,
                MessageProcessingLogSearchCriteria
                        .builder()
                        .orderBy(new OrderBy("LogEnd", false))
                        .filter(
                                Filter
                                        .builder()
                                        .correlationIds(IrtUtils.linkedHashSet(correlationId))
                                        .build()
                        )
                        .pageConfig(PageConfig.create(1, 0))
                        .build()
        ).items();
        if (messageProcessingLogs.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(messageProcessingLogs.getFirst());
    }

    /**
     * Builds the text for non-2xx errors: method and URL, the status with its numeric code, each
     * response header with its values joined by ", ", and then the body.
     */
    private String buildStringFromResponseEntity(String url, HttpMethod httpMethod, ResponseEntity<String> responseEntity) {
        StringBuilder result = new StringBuilder();

        result
                .append(httpMethod).append(" ").append(url).append(System.lineSeparator())
                .append("Status: ").append(responseEntity.getStatusCode()).append(" ").append(responseEntity.getStatusCode().value()).append(System.lineSeparator())
                .append("Response headers:").append(System.lineSeparator()).append(System.lineSeparator());

        responseEntity.getHeaders().keySet().forEach(
                headerName -> result
                        .append(headerName).append(": ")
                        .append(StringUtils.join(responseEntity.getHeaders().get(headerName), ", "))
        );

        result
                .append(System.lineSeparator()).append("Response body:").append(System.lineSeparator()).append(System.lineSeparator())
                .append(responseEntity.getBody());


        return result.toString();
    }

}
