/*
 * Wraps the change-list create and activate SOAP operations, both sent to the same service path
 * through their own extractors. create builds a restricted change-list ID from a name and a
 * description, sends it and returns the ID the service assigns. activate sends that ID's string
 * back, so create has to come first. The same ID is what
 * CommunicationChannelClientImpl.saveOrUpdate takes to group channel changes. objectFactory and
 * checkErrors are inherited from AbstractClient, and each operation hands the answer's log
 * messages to checkErrors with a message naming the list.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.dto.ChangeListCreateOut;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.LogMessageCollection;
import com.garravan.integration.directory.dto.RestrictedChangeListID;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import lombok.extern.slf4j.Slf4j;

/**
 * Client for the ChangeList SOAP service of the Integration Directory.
 */
@Slf4j
public class ChangeListClientImpl extends AbstractClient implements ChangeListClient {

    /**
     * Shared by create and activate; the two requests differ only in the element that wraps the
     * payload.
     */
    private static final String SERVICE_PATH = "/ChangeListInService/ChangeListInImplBean";

    /**
     * One extractor per response type: create answers with a ChangeListCreateOut that holds both
     * the new ID and the log messages, while activate answers with a bare LogMessageCollection.
     */
    private final WebServiceExtractor<JAXBElement<RestrictedChangeListID>, ChangeListCreateOut> createExtractor;
    private final WebServiceExtractor<JAXBElement<String>, LogMessageCollection> activateExtractor;
    private final WebServiceTemplateFactory webServiceTemplateFactory;

    public ChangeListClientImpl(
        WebServiceExtractor<JAXBElement<RestrictedChangeListID>, ChangeListCreateOut> createExtractor,
        WebServiceExtractor<JAXBElement<String>, LogMessageCollection> activateExtractor,
        WebServiceTemplateFactory webServiceTemplateFactory
    ) {
        this.createExtractor = createExtractor;
        this.activateExtractor = activateExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    @Override
    public ChangeListID create(ConnectionProperties properties, String name, String description) throws DirectoryOperationException {
        log.debug("#create: properties={}, name={}", properties, name);
        RestrictedChangeListID restrictedChangeListID = objectFactory.createRestrictedChangeListID();
        restrictedChangeListID.setName(name);
        // The description is always sent with language code EN, whatever language the text passed
        // in is written in.
        LONGDescription longDescription = new LONGDescription();
        longDescription.setValue(description);
        longDescription.setLanguageCode("EN");
        restrictedChangeListID.setDescription(longDescription);
        WebServiceRequest<JAXBElement<RestrictedChangeListID>, ChangeListCreateOut> requestBean = new WebServiceRequest<>(
            objectFactory.createChangeListCreateRequest(restrictedChangeListID), ChangeListCreateOut.class, properties, SERVICE_PATH
        );
        ChangeListCreateOut response = createExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        checkErrors(response.getLogMessageCollection(), String.format("Error occurred while creating change list %s", name));
        return response.getChangeListID();
    }

    @Override
    public void activate(ConnectionProperties properties, ChangeListID changeListID) throws DirectoryOperationException {
        log.debug("#activate: properties={}, changeListID={}", properties, changeListID);
        // Only the list's string ID goes into the activate request. The answer has no wrapper, so
        // the whole response is the log collection passed to checkErrors.
        WebServiceRequest<JAXBElement<String>, LogMessageCollection> requestBean = new WebServiceRequest<>(
            objectFactory.createChangeListActivateRequest(changeListID.getChangeListID()), LogMessageCollection.class, properties, SERVICE_PATH
        );
        LogMessageCollection response = activateExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        checkErrors(response, String.format("Error occurred while activating change list %s", changeListID.getChangeListID()));
    }
}
