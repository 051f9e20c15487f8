/*
 * Calls two operations of a remote BPM facade web service: listing active processes and fetching
 * one process's details. Each method logs its inputs and wraps the payload in a named JAXBElement
 * from the shared ObjectFactory. It bundles that element with the expected response class, the
 * caller's connection properties and the fixed service path into a WebServiceRequest. A fresh
 * SpringWebServiceExtractor then sends the request using the injected template factory.
 */
package com.garravan.irt.pro.bpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.pro.bpm.dto.GetActiveProcesses;
import com.garravan.irt.pro.bpm.dto.GetActiveProcessesResponse;
import com.garravan.irt.pro.bpm.dto.GetProcessDetails;
import com.garravan.irt.pro.bpm.dto.GetProcessDetailsResponse;
import com.garravan.irt.pro.bpm.dto.ObjectFactory;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import jakarta.xml.bind.JAXBElement;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class BpmClient {

    /**
     * Both operations send their requests to this one service path.
     */
    private static final String DEFAULT_SERVICE = "/BPMFacadeBeanImplService/BPMFacadeBeanImpl";
    private final ObjectFactory objectFactory = new ObjectFactory();

    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    public GetActiveProcessesResponse getActiveProcesses(ConnectionProperties connectionProperties, GetActiveProcesses getActiveProcesses) {
        log.debug("#getActiveProcesses(ConnectionProperties properties, GetActiveProcesses recordingRequests): \n{},\n{}",
            connectionProperties, getActiveProcesses);
        // A null argument becomes an empty request, so the call still goes out with no locale
        // element.
        GetActiveProcesses requestPayload = getActiveProcesses != null ? getActiveProcesses : objectFactory.createGetActiveProcesses();
        WebServiceRequest<JAXBElement<GetActiveProcesses>, GetActiveProcessesResponse> requestBean = new WebServiceRequest<>(
            objectFactory.createGetActiveProcesses(requestPayload),
            GetActiveProcessesResponse.class,
            connectionProperties,
            DEFAULT_SERVICE
        );
        SpringWebServiceExtractor<JAXBElement<GetActiveProcesses>, GetActiveProcessesResponse> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }

    public GetProcessDetailsResponse getProcessDetails(ConnectionProperties connectionProperties, GetProcessDetails getProcessDetails) {
        log.debug("#getProcessDetails(ConnectionProperties properties, GetProcessDetails getProcessDetails): \n{},\n{}",
            connectionProperties, getProcessDetails);
        // The argument is wrapped as given; unlike getActiveProcesses, nothing replaces a null
        // here.
        WebServiceRequest<JAXBElement<GetProcessDetails>, GetProcessDetailsResponse> requestBean = new WebServiceRequest<>(
            objectFactory.createGetProcessDetails(getProcessDetails),
            GetProcessDetailsResponse.class,
            connectionProperties,
            DEFAULT_SERVICE
        );
        SpringWebServiceExtractor<JAXBElement<GetProcessDetails>, GetProcessDetailsResponse> webServiceExtractor = new SpringWebServiceExtractor<>();
        return webServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
    }
}
