/*
 * Wraps six operations of the PI/PO adapter message monitoring SOAP service in plain Java calls.
 * Each public method builds the generated request object and passes it to send. Any exception from
 * the exchange becomes a ProApiException naming the message key or ids, and the list operations
 * then unwrap the response into a list without null entries. send builds a WebServiceRequest for
 * the fixed service path and lets SpringWebServiceExtractor perform it with the one template
 * factory created in the constructor, which is the only state the client keeps.
 */
package com.garravan.irt.pro.adaptermessagemonitor;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFilter;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdminActionResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.CancelMessages;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.CancelMessagesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.FailEoioMessage;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.FailEoioMessageResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLogEntries;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLogEntriesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessageList;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessageListResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesByIDs;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesByIDsResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.ResendMessages;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.ResendMessagesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.ProWebServiceTemplateFactories;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Client of the PI/PO adapter message monitoring SOAP service (AdapterMessageMonitoringVi).
 * Every operation is an HTTP POST of a SOAP 1.1 document to
 * {protocol}://{host}:{port}/AdapterMessageMonitoring/basic?style=document, with basic auth from
 * the agent's connection properties. Failures come out as ProApiException.
 */
@Slf4j
@Component
public class AdapterMessageMonitorClient {

    /**
     * The path and query appended to the agent's protocol, host and port; every operation shares
     * this one endpoint.
     */
    private static final String DEFAULT_SERVICE = "/AdapterMessageMonitoring/basic?style=document";

    /**
     * Built once and reused by every call; it supplies the basic-auth web service templates.
     */
    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    public AdapterMessageMonitorClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy
    ) {
        // The on-premise HTTP client factory and the TLS strategy go into the template factory
        // together with the package of the generated ws classes used for requests and responses.
        this.webServiceTemplateFactory = ProWebServiceTemplateFactories.create(
            httpClientsFactory,
            tlsSocketStrategy,
            "com.garravan.irt.pro.adaptermessagemonitor.ws"
        );
    }

    /**
     * SOAP operation resendMessages: restarts the message with the given key.
     */
    public void resendMessages(ConnectionProperties connectionProperties, String messageKey) {
        log.debug("#resendMessages(ConnectionProperties connectionProperties, String messageKey): {}", messageKey);
        ResendMessages request = new ResendMessages();
        // The service takes a key array, so the single key is wrapped in a one-element list.
        request.setMessageKeys(buildArrayOfString(List.of(messageKey)));
        try {
            // Nothing in the response is used; success is only the absence of an exception.
            send(connectionProperties, request, ResendMessagesResponse.class);
        } catch (Exception ex) {
            throw new ProApiException(String.format("Couldn't resend message %s: %s", messageKey, ex.getMessage()), ex);
        }
    }

    /**
     * SOAP operation cancelMessages: cancels the messages with the given keys.
     */
    public void cancelMessages(ConnectionProperties connectionProperties, List<String> messageKeys) {
        log.debug("#cancelMessages(ConnectionProperties connectionProperties, List<String> messageKeys): {}", messageKeys);
        CancelMessages request = new CancelMessages();
        // An empty key list is sent as an empty array.
        request.setMessageKeys(buildArrayOfString(messageKeys));
        try {
            // Any failure, including one reported by the server, becomes a ProApiException that
            // lists all the keys.
            send(connectionProperties, request, CancelMessagesResponse.class);
        } catch (Exception ex) {
            throw new ProApiException(String.format("Couldn't cancel messages %s: %s", messageKeys, ex.getMessage()), ex);
        }
    }

    /**
     * SOAP operation failEoioMessage: sets an exactly-once-in-order message to failed without
     * retriggering its successor. A result that is missing or not successful is an error.
     */
    public void failEoioMessage(ConnectionProperties connectionProperties, String messageKey) {
        log.debug("#failEoioMessage(ConnectionProperties connectionProperties, String messageKey): {}", messageKey);
        FailEoioMessage request = new FailEoioMessage();
        request.setMessageKey(messageKey);
        request.setRetriggerSuccessor(false);
        FailEoioMessageResponse response;
        try {
            response = send(connectionProperties, request, FailEoioMessageResponse.class);
        } catch (Exception ex) {
            throw new ProApiException(String.format("Couldn't fail EOIO message %s: %s", messageKey, ex.getMessage()), ex);
        }
        // A null response and a response without a result are both treated as failure.
        AdminActionResult result = response != null ? response.getResponse() : null;
        if (result == null || !result.isSuccessful()) {
            // The result text is a JAXB element, so its value is unwrapped; the exception message
            // shows null when the server sends no text.
            String resultText = result != null && result.getResultText() != null ? result.getResultText().getValue() : null;
            // This exception has no cause because the call itself succeeded.
            throw new ProApiException(String.format("EOIO message %s wasn't set to failed: %s", messageKey, resultText));
        }
    }

    /**
     * SOAP operation getLogEntries: the audit log of the (not archived) message with the given key.
     */
    public GetLogEntriesResponse getLogEntries(ConnectionProperties connectionProperties, String messageKey) {
        log.debug("#getLogEntries(ConnectionProperties connectionProperties, String messageKey): {}", messageKey);
        GetLogEntries request = new GetLogEntries();
        request.setMessageKey(messageKey);
        request.setArchive(false);
        try {
            // The response is returned as received and unchecked, unlike the list operations.
            return send(connectionProperties, request, GetLogEntriesResponse.class);
        } catch (Exception ex) {
            throw new ProApiException(String.format("Couldn't get log entries of message %s: %s", messageKey, ex.getMessage()), ex);
        }
    }

    /**
     * SOAP operation getMessagesByIDs: the adapter framework data of the current (not archived)
     * messages with the given message ids. Ids the server doesn't know are left out; an empty
     * response gives an empty list.
     */
    public List<AdapterFrameworkData> getMessagesByIds(ConnectionProperties connectionProperties, List<String> messageIds) {
        log.debug("#getMessagesByIds(ConnectionProperties connectionProperties, List<String> messageIds): {}", messageIds);
        GetMessagesByIDs request = new GetMessagesByIDs();
        request.setMessageIds(buildArrayOfString(messageIds));
        request.setArchive(false);
        GetMessagesByIDsResponse response;
        try {
            response = send(connectionProperties, request, GetMessagesByIDsResponse.class);
        } catch (Exception ex) {
            throw new ProApiException(String.format("Couldn't get messages %s: %s", messageIds, ex.getMessage()), ex);
        }
        List<AdapterFrameworkData> result = new ArrayList<>();
        // Null entries are dropped, so callers get only real records.
        if (response != null && response.getResponse() != null) {
            for (AdapterFrameworkData adapterFrameworkData : response.getResponse().getAdapterFrameworkData()) {
                if (adapterFrameworkData != null) {
                    result.add(adapterFrameworkData);
                }
            }
        }
        return result;
    }

    /**
     * SOAP operation getMessageList: the adapter framework data of at most maxMessages messages
     * selected by the filter. An empty response gives an empty list.
     */
    public List<AdapterFrameworkData> getMessageList(ConnectionProperties connectionProperties, AdapterFilter filter, int maxMessages) {
        log.debug("#getMessageList(ConnectionProperties connectionProperties, AdapterFilter filter, int maxMessages): {}", maxMessages);
        GetMessageList request = new GetMessageList();
        request.setFilter(filter);
        // maxMessages goes to the server unchanged; this client does no limiting of its own.
        request.setMaxMessages(maxMessages);
        GetMessageListResponse response;
        try {
            response = send(connectionProperties, request, GetMessageListResponse.class);
        } catch (Exception ex) {
            throw new ProApiException(String.format("Couldn't get message list: %s", ex.getMessage()), ex);
        }
        List<AdapterFrameworkData> result = new ArrayList<>();
        if (response != null && response.getResponse() != null) {
            for (AdapterFrameworkData adapterFrameworkData : response.getResponse().getAdapterFrameworkData()) {
                if (adapterFrameworkData != null) {
                    result.add(adapterFrameworkData);
                }
            }
        }
        return result;
    }

    /**
     * SOAP operation getMessageList with at most one current message: the server writes message
     * times in its own zone, so the offset of that message's start time gives the server time
     * zone as a "GMT+hh:mm" id ("UTC" for a zero offset). Without a dated message the zone can't
     * be told and a ProApiException is thrown.
     */
    public String fetchTimezone(Agent agent) {
        log.debug("#fetchTimezone(Agent agent): {}", agent);
        GetMessageList request = new GetMessageList();
        // An empty filter selects any message, and one message is enough to read the offset.
        request.setFilter(new AdapterFilter());
        request.setMaxMessages(1);
        GetMessageListResponse response;
        try {
            // The connection properties come from the agent here, while the other operations take
            // them ready-made.
            response = send(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent), request, GetMessageListResponse.class);
        } catch (Exception ex) {
            throw new ProApiException(String.format("Couldn't fetch message list to determine the time zone of agent %s: %s", agent.getSystemId(), ex.getMessage()), ex);
        }
        if (response != null && response.getResponse() != null) {
            // With maxMessages 1 the loop normally sees one entry, but it returns at the first
            // dated entry of however many come back.
            for (AdapterFrameworkData adapterFrameworkData : response.getResponse().getAdapterFrameworkData()) {
                XMLGregorianCalendar startTime = adapterFrameworkData != null && adapterFrameworkData.getStartTime() != null
                    ? adapterFrameworkData.getStartTime().getValue() : null;
                // getTimezone is in minutes and is FIELD_UNDEFINED when the timestamp carries no
                // zone; such an entry is skipped.
                if (startTime != null && startTime.getTimezone() != DatatypeConstants.FIELD_UNDEFINED) {
                    // Minutes are turned into seconds for ZoneOffset. For example, 120 gives 7200
                    // s, offset +02:00 and id GMT+02:00, and -330 gives GMT-05:30.
                    return TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(startTime.getTimezone() * 60)).getID();
                }
            }
        }
        // Also reached for a null or empty response, not only for undated messages.
        throw new ProApiException(String.format("Couldn't determine the time zone of agent %s: no message with a start time was returned", agent.getSystemId()));
    }

    /**
     * Fills the live list behind getString, which is how JAXB exposes a repeated element.
     */
    private ArrayOfString buildArrayOfString(List<String> values) {
        ArrayOfString arrayOfString = new ArrayOfString();
        arrayOfString.getString().addAll(values);
        return arrayOfString;
    }

    /**
     * Generic over the request and response types; the response class tells the extractor what to
     * unmarshal.
     */
    private <REQ, RES> RES send(ConnectionProperties connectionProperties, REQ request, Class<RES> responseClass) {
        // A fresh request bean per call pairs the payload with the connection properties and the
        // fixed service path.
        WebServiceRequest<REQ, RES> requestBean = new WebServiceRequest<>(request, responseClass, connectionProperties, DEFAULT_SERVICE);
        SpringWebServiceExtractor<REQ, RES> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }
}
