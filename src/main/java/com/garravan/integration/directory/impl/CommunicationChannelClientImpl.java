/*
 * Queries, reads, creates and changes communication channels through one SOAP service path, with
 * one extractor per operation. Each method builds a request bean from the inherited objectFactory
 * and wraps it with the connection properties and the path. It then sends the request through its
 * extractor and passes the answer's log messages to an inherited check before returning. query
 * yields IDs, read turns IDs into full channels, and saveOrUpdate sends channels under a change
 * list from ChangeListClientImpl.create. Before sending, saveOrUpdate converts the channels to the
 * restricted form through static mappers that all instances share.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelCreateChangeIn;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationChannelQueryIn;
import com.garravan.integration.directory.dto.CommunicationChannelQueryOut;
import com.garravan.integration.directory.dto.CommunicationChannelReadIn;
import com.garravan.integration.directory.dto.CommunicationChannelReadOut;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ReadContextCode;
import com.garravan.integration.directory.dto.RestrictedCommunicationChannel;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.mapper.CollectionMapper;
import com.garravan.integration.directory.mapper.CommunicationChannelCommonToRestrictedMapper;
import com.garravan.integration.directory.mapper.ObjectMapper;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Client for the CommunicationChannel SOAP service of the Integration Directory.
 */
@Slf4j
public class CommunicationChannelClientImpl extends AbstractClient implements CommunicationChannelClient {

    private static final String SERVICE_PATH = "/CommunicationChannelInService/CommunicationChannelInImplBean";

    /**
     * Built once per class from the administrativeDataMapper inherited from AbstractClient. That
     * member has to be static, since a static initializer uses it here.
     */
    private static final ObjectMapper<CommunicationChannel, RestrictedCommunicationChannel> elementMapper =
        new CommunicationChannelCommonToRestrictedMapper(administrativeDataMapper);

    /**
     * Maps a channel list entry by entry, in order. A null entry stays null in the result, because
     * the element mapper returns null for a null source.
     */
    private static final ObjectMapper<List<CommunicationChannel>, List<RestrictedCommunicationChannel>> collectionMapper =
        new CollectionMapper<>(elementMapper);

    /**
     * create and change requests share saveChangeExtractor, because both answer with
     * ConfigurationObjectModifyOut.
     */
    private final WebServiceExtractor<JAXBElement<CommunicationChannelQueryIn>, CommunicationChannelQueryOut> queryExtractor;
    private final WebServiceExtractor<JAXBElement<CommunicationChannelReadIn>, CommunicationChannelReadOut> readExtractor;
    private final WebServiceExtractor<JAXBElement<CommunicationChannelCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor;
    private final WebServiceTemplateFactory webServiceTemplateFactory;

    public CommunicationChannelClientImpl(
        WebServiceExtractor<JAXBElement<CommunicationChannelQueryIn>, CommunicationChannelQueryOut> queryExtractor,
        WebServiceExtractor<JAXBElement<CommunicationChannelReadIn>, CommunicationChannelReadOut> readExtractor,
        WebServiceExtractor<JAXBElement<CommunicationChannelCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor,
        WebServiceTemplateFactory webServiceTemplateFactory
    ) {
        this.queryExtractor = queryExtractor;
        this.readExtractor = readExtractor;
        this.saveChangeExtractor = saveChangeExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    @Override
    public List<CommunicationChannelID> query(ConnectionProperties properties, CommunicationChannelID communicationChannelID) throws DirectoryOperationException {
        log.debug("#query: properties={}, communicationChannelID={}", properties, communicationChannelID);
        CommunicationChannelQueryIn requestPayload = objectFactory.createCommunicationChannelQueryIn();
        // With a null ID the query goes out with no channel ID set at all, rather than with an
        // empty one.
        if (communicationChannelID != null) {
            requestPayload.setCommunicationChannelID(communicationChannelID);
        }
        JAXBElement<CommunicationChannelQueryIn> request = objectFactory.createCommunicationChannelQueryRequest(requestPayload);
        WebServiceRequest<JAXBElement<CommunicationChannelQueryIn>, CommunicationChannelQueryOut> requestBean =
            new WebServiceRequest<>(request, CommunicationChannelQueryOut.class, properties, SERVICE_PATH);
        CommunicationChannelQueryOut response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        checkErrors(response.getLogMessageCollection(), "Error occurred while querying communication channels");
        return response.getCommunicationChannelID();
    }

    @Override
    public List<CommunicationChannel> read(ConnectionProperties properties, List<CommunicationChannelID> communicationChannelIDs) throws DirectoryOperationException {
        log.debug("#read: properties={}, communicationChannelIDs={}", properties, communicationChannelIDs);
        CommunicationChannelReadIn readIn = objectFactory.createCommunicationChannelReadIn();
        // The IDs are appended to the request bean's own list. The argument must not be null,
        // since Collection.addAll rejects a null collection. An empty list sends a read with no
        // IDs.
        readIn.getCommunicationChannelID().addAll(communicationChannelIDs);
        readIn.setReadContext(ReadContextCode.USER);
        JAXBElement<CommunicationChannelReadIn> request = objectFactory.createCommunicationChannelReadRequest(readIn);
        WebServiceRequest<JAXBElement<CommunicationChannelReadIn>, CommunicationChannelReadOut> requestBean =
            new WebServiceRequest<>(request, CommunicationChannelReadOut.class, properties, SERVICE_PATH);
        CommunicationChannelReadOut response = readExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        checkErrors(response.getLogMessageCollection(), String.format("Error occurred while reading communication channels %s", communicationChannelIDs));
        return response.getCommunicationChannel();
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(
        ConnectionProperties properties,
        List<CommunicationChannel> communicationChannels,
        ChangeListID changeListID,
        boolean create
    ) throws DirectoryOperationException {
        log.debug("#saveOrUpdate: properties={}, communicationChannels={}, changeListID={}, create={}", properties, communicationChannels, changeListID, create);
        CommunicationChannelCreateChangeIn saveRequest = objectFactory.createCommunicationChannelCreateChangeIn();
        // changeListID must not be null, because its string ID is read without a check. Pass the
        // ID that ChangeListClientImpl.create returned.
        saveRequest.setChangeListID(changeListID.getChangeListID());
        // Channels as read are converted to the restricted form before they are sent. A null list
        // adds nothing, so the request then goes out with no channels.
        saveRequest.getCommunicationChannel().addAll(collectionMapper.mapForward(communicationChannels, null));
        // create picks the create element, otherwise the change element is used. The payload,
        // extractor and path are the same for both, so only the wrapping element differs.
        JAXBElement<CommunicationChannelCreateChangeIn> request = create
            ? objectFactory.createCommunicationChannelCreateRequest(saveRequest)
            : objectFactory.createCommunicationChannelChangeRequest(saveRequest);
        WebServiceRequest<JAXBElement<CommunicationChannelCreateChangeIn>, ConfigurationObjectModifyOut> requestBean =
            new WebServiceRequest<>(request, ConfigurationObjectModifyOut.class, properties, SERVICE_PATH);
        ConfigurationObjectModifyOut response = saveChangeExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        // Unlike the other operations, this one passes the log messages to checkErrorsIfNeed. It
        // also returns the whole response rather than a part of it, so the caller gets the log
        // messages as well.
        checkErrorsIfNeed(
            response.getLogMessageCollection(),
            String.format("Error occurred while saving/changing communication channels: \n %s", communicationChannels)
        );
        return response;
    }
}
