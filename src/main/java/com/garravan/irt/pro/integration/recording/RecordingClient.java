/*
 * Sends start and stop requests for message recording to the recording web service and reports
 * their outcome. Both methods wrap a JAXB request in a root element from ObjectFactory and pack
 * it, with the connection properties and the service path, into a WebServiceRequest. They then
 * hand that request to SpringWebServiceExtractor together with the single template factory built
 * in the constructor. Only the delete operation checks the reply's response code.
 */
package com.garravan.irt.pro.integration.recording;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.integration.recording.ws.ActivateRecordingIn;
import com.garravan.irt.pro.integration.recording.ws.DeleteRecordingEntriesIn;
import com.garravan.irt.pro.integration.recording.ws.MessageObjectOut;
import com.garravan.irt.pro.integration.recording.ws.ObjectFactory;
import com.garravan.irt.pro.integration.recording.ws.RecordingRequest;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.ProWebServiceTemplateFactories;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Client of the recording web service of the agent component on the PI/PO system. Both
 * operations are an HTTP POST of a SOAP 1.1 document to
 * {protocol}://{host}:{port}/RecordingService/RecordingServiceBean with basic auth.
 */
@Slf4j
@Component
public class RecordingClient {

    /**
     * Service path shared by both operations.
     */
    private static final String DEFAULT_SERVICE = "/RecordingService/RecordingServiceBean";
    /**
     * Only this exact, case-sensitive code counts as success in deleteRecordingEntries.
     */
    private static final String SUCCESS_RESPONSE_CODE = "SUCCESS";

    /**
     * Stateless JAXB factory shared by both methods.
     */
    private final ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Built once in the constructor and reused by every call.
     */
    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    public RecordingClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy
    ) {
        // The last argument names the package that holds the request and reply types this client
        // sends and receives.
        this.webServiceTemplateFactory = ProWebServiceTemplateFactories.create(
            httpClientsFactory,
            tlsSocketStrategy,
            "com.garravan.irt.pro.integration.recording.ws"
        );
    }

    /**
     * Element ActivateRecordingRequest: starts recording the given objects' messages for the web
     * application. The reply is returned as is; the caller checks its response code.
     */
    public MessageObjectOut activateRecording(ConnectionProperties connectionProperties, List<RecordingRequest> recordingRequests, String webApplicationId) {
        log.debug("#activateRecording(ConnectionProperties properties, List<RecordingRequest> recordingRequests, String webApplicationId): {}, {}",
            recordingRequests, webApplicationId);
        ActivateRecordingIn activateRecordingIn = objectFactory.createActivateRecordingIn();
        // An empty list still sends a request, just with no RecordingRequest elements.
        activateRecordingIn.getRecordingRequest().addAll(recordingRequests);
        activateRecordingIn.setWebApplicationId(webApplicationId);
        WebServiceRequest<JAXBElement<ActivateRecordingIn>, MessageObjectOut> requestBean = new WebServiceRequest<>(
            objectFactory.createActivateRecordingRequest(activateRecordingIn),
            MessageObjectOut.class,
            connectionProperties,
            DEFAULT_SERVICE
        );
        // The reply is not checked here, not even for null; unlike deleteRecordingEntries, the
        // caller decides what its response code means.
        return new SpringWebServiceExtractor<JAXBElement<ActivateRecordingIn>, MessageObjectOut>()
            .requestRemoteService(webServiceTemplateFactory, requestBean);
    }

    /**
     * Element DeleteRecordingEntriesRequest: stops recording for the given recording request ids.
     * A reply other than "SUCCESS" is a ProApiException.
     */
    public void deleteRecordingEntries(ConnectionProperties connectionProperties, List<String> recordingRequestIds) {
        log.debug("#deleteRecordingEntries(ConnectionProperties properties, List<String> recordingRequestIds): {}", recordingRequestIds);
        DeleteRecordingEntriesIn deleteRecordingEntriesIn = objectFactory.createDeleteRecordingEntriesIn();
        // An empty id list still sends a request with no RecordingRequestId elements.
        deleteRecordingEntriesIn.getRecordingRequestId().addAll(recordingRequestIds);
        WebServiceRequest<JAXBElement<DeleteRecordingEntriesIn>, MessageObjectOut> requestBean = new WebServiceRequest<>(
            objectFactory.createDeleteRecordingEntriesRequest(deleteRecordingEntriesIn),
            MessageObjectOut.class,
            connectionProperties,
            DEFAULT_SERVICE
        );
        MessageObjectOut response = new SpringWebServiceExtractor<JAXBElement<DeleteRecordingEntriesIn>, MessageObjectOut>()
            .requestRemoteService(webServiceTemplateFactory, requestBean);
        // A missing reply also counts as failure. Example: ids [a, b] with reply code ERROR and
        // message denied give "Couldn't delete recording entries [a, b]: ERROR denied", and a null
        // reply ends in ": null null".
        if (response == null || !SUCCESS_RESPONSE_CODE.equals(response.getResponseCode())) {
            throw new ProApiException(String.format("Couldn't delete recording entries %s: %s %s", recordingRequestIds,
                response != null ? response.getResponseCode() : null, response != null ? response.getResponseMessage() : null));
        }
    }
}
