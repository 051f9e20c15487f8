/*
 * Reads interface determinations from the remote directory service by ID. The read method builds a
 * payload holding the given IDs in the USER read context and wraps it in its named XML element. It
 * bundles that with the connection properties and the fixed endpoint path, sends it through the
 * read extractor with the stored template factory, and returns the determinations from the
 * response.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.InterfaceDeterminationClient;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.InterfaceDeterminationCreateChangeIn;
import com.garravan.integration.directory.dto.InterfaceDeterminationQueryIn;
import com.garravan.integration.directory.dto.InterfaceDeterminationQueryOut;
import com.garravan.integration.directory.dto.InterfaceDeterminationReadIn;
import com.garravan.integration.directory.dto.InterfaceDeterminationReadOut;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ObjectFactory;
import com.garravan.integration.directory.dto.ReadContextCode;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Client for accessing InterfaceDeterminationIn service
 *
 */
@Slf4j
public class InterfaceDeterminationClientImpl extends AbstractClient implements InterfaceDeterminationClient {

    /**
     * Endpoint path sent with every request from this client.
     */
    private static final String SERVICE_PATH = "/InterfaceDeterminationInService/InterfaceDeterminationInImplBean";

    /**
     * Extractors typed by the request element they send and the response class they return; they
     * and the template factory are set only by the four-argument constructor.
     */
    private WebServiceExtractor<JAXBElement<InterfaceDeterminationQueryIn>, InterfaceDeterminationQueryOut> queryExtractor;
    private WebServiceExtractor<JAXBElement<InterfaceDeterminationReadIn>, InterfaceDeterminationReadOut> readExtractor;
    private WebServiceExtractor<JAXBElement<InterfaceDeterminationCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor;
    private WebServiceTemplateFactory webServiceTemplateFactory;

    /**
     * Leaves the extractors and template factory null, so read dereferences a null extractor
     * unless they are assigned first.
     */
    public InterfaceDeterminationClientImpl() {

    }

    /**
     * Stores the collaborators as given, without null checks.
     */
    public InterfaceDeterminationClientImpl(
        WebServiceExtractor<JAXBElement<InterfaceDeterminationQueryIn>, InterfaceDeterminationQueryOut> queryExtractor,
        WebServiceExtractor<JAXBElement<InterfaceDeterminationReadIn>, InterfaceDeterminationReadOut> readExtractor,
        WebServiceExtractor<JAXBElement<InterfaceDeterminationCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor,
        WebServiceTemplateFactory webServiceTemplateFactory
    ) {
        this.queryExtractor = queryExtractor;
        this.readExtractor = readExtractor;
        this.saveChangeExtractor = saveChangeExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    @Override
    public List<InterfaceDetermination> read(ConnectionProperties properties, List<MessageHeaderID> interfaceDeterminationIds)
        throws DirectoryOperationException {

        log.debug("#read: properties={}, interfaceDeterminationIds={}", properties, interfaceDeterminationIds);
        // Uses a local ObjectFactory that shadows the inherited objectFactory; nothing built here
        // is kept between calls.
        ObjectFactory objectFactory = new ObjectFactory();
        InterfaceDeterminationReadIn requestPayload = objectFactory.createInterfaceDeterminationReadIn();
        // Every given ID is added to the payload; an empty list sends a read that names no IDs.
        requestPayload.getInterfaceDeterminationID().addAll(interfaceDeterminationIds);
        // Reads are always made in the USER context.
        requestPayload.setReadContext(ReadContextCode.USER);
        JAXBElement<InterfaceDeterminationReadIn> request =
            objectFactory.createInterfaceDeterminationReadRequest(requestPayload);
        WebServiceRequest<JAXBElement<InterfaceDeterminationReadIn>, InterfaceDeterminationReadOut> requestBean =
            new WebServiceRequest<>(
                request,
                InterfaceDeterminationReadOut.class,
                properties,
                SERVICE_PATH);
        // Returns the response's determinations as they are; unlike write calls elsewhere, a read
        // runs no log-message check.
        return readExtractor.requestRemoteService(webServiceTemplateFactory, requestBean)
            .getInterfaceDetermination();
    }

}
