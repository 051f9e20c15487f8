/*
 * Client for business systems on the directory web service. It builds the same request pipeline as
 * the business-component client, with its own payload types and service path. Each operation fills
 * a payload from the shared objectFactory and wraps it in a JAXBElement. It then wraps that in a
 * WebServiceRequest with the caller's connection properties and DEFAULT_SERVICE, and passes it
 * with the template factory to a per-operation extractor. query and read return the response's
 * lists unchecked. saveOrUpdate maps systems to their restricted form before sending. saveOrUpdate
 * and delete run the response log through checkErrorsIfNeed, so the instance's
 * suppressErrorHandling flag decides whether errors throw DirectoryOperationException.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.BusinessSystemCreateChangeIn;
import com.garravan.integration.directory.dto.BusinessSystemDeleteOpenForEditIn;
import com.garravan.integration.directory.dto.BusinessSystemQueryIn;
import com.garravan.integration.directory.dto.BusinessSystemQueryOut;
import com.garravan.integration.directory.dto.BusinessSystemReadIn;
import com.garravan.integration.directory.dto.BusinessSystemReadOut;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ReadContextCode;
import com.garravan.integration.directory.dto.RestrictedBusinessSystem;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.mapper.BusinessSystemToRestrictedMapper;
import com.garravan.integration.directory.mapper.CollectionMapper;
import com.garravan.integration.directory.mapper.ObjectMapper;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BusinessSystemClientImpl extends AbstractClient implements BusinessSystemClient {

    /**
     * Path of the business-system service; it goes into every WebServiceRequest this client
     * builds.
     */
    private static final String DEFAULT_SERVICE = "/BusinessSystemInService/BusinessSystemInImplBean";

    /**
     * Per-system mapper, constructed with the inherited administrativeDataMapper; shared
     * statically by all instances.
     */
    private static final ObjectMapper<BusinessSystem, RestrictedBusinessSystem> elementMapper = new BusinessSystemToRestrictedMapper(administrativeDataMapper);

    /**
     * List form of elementMapper, used only when saving or changing.
     */
    private static final ObjectMapper<List<BusinessSystem>, List<RestrictedBusinessSystem>> collectionMapper = new CollectionMapper<>(elementMapper);

    /**
     * Extractor for query calls; each operation has its own so request and response types stay
     * matched.
     */
    private WebServiceExtractor<JAXBElement<BusinessSystemQueryIn>, BusinessSystemQueryOut> queryExtractor;

    private WebServiceExtractor<JAXBElement<BusinessSystemReadIn>, BusinessSystemReadOut> readExtractor;

    /**
     * Serves both create and change, since both send BusinessSystemCreateChangeIn.
     */
    private WebServiceExtractor<JAXBElement<BusinessSystemCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor;

    private WebServiceExtractor<JAXBElement<BusinessSystemDeleteOpenForEditIn>, ConfigurationObjectModifyOut> deleteExtractor;

    /**
     * Passed with each request to the extractor that performs it.
     */
    private WebServiceTemplateFactory webServiceTemplateFactory;

    /**
     * Leaves all extractors and the template factory null.
     */
    @SuppressWarnings("unused")
    public BusinessSystemClientImpl() {
    }

    /**
     * Supplies every collaborator; the other constructor sets none.
     */
    public BusinessSystemClientImpl(WebServiceExtractor<JAXBElement<BusinessSystemQueryIn>, BusinessSystemQueryOut> queryExtractor,
                                    WebServiceExtractor<JAXBElement<BusinessSystemReadIn>, BusinessSystemReadOut> readExtractor,
                                    WebServiceExtractor<JAXBElement<BusinessSystemCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor,
                                    WebServiceExtractor<JAXBElement<BusinessSystemDeleteOpenForEditIn>, ConfigurationObjectModifyOut> deleteExtractor,
                                    WebServiceTemplateFactory webServiceTemplateFactory
    ) {
        this.queryExtractor = queryExtractor;
        this.readExtractor = readExtractor;
        this.saveChangeExtractor = saveChangeExtractor;
        this.deleteExtractor = deleteExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    @Override
    public List<CommunicationComponentID> query(ConnectionProperties properties,
                                                CommunicationComponentID componentID) throws DirectoryOperationException {
        log.debug("#query: properties={}, componentID={}", properties, componentID);

        BusinessSystemQueryIn requestPayload = objectFactory.createBusinessSystemQueryIn();
        // A null componentID means the query goes out without a system ID in its payload.
        if (componentID != null) {
            requestPayload.setBusinessSystemID(componentID);
        }

        // The factory method picks the query element that wraps the payload.
        JAXBElement<BusinessSystemQueryIn> request = objectFactory.createBusinessSystemQueryRequest(requestPayload);
        WebServiceRequest<JAXBElement<BusinessSystemQueryIn>, BusinessSystemQueryOut> requestBean = new WebServiceRequest<>(request, BusinessSystemQueryOut.class, properties, DEFAULT_SERVICE);

        // The extractor performs the remote call and returns the typed response.
        BusinessSystemQueryOut response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // No log check happens on query; the ID list is returned directly.
        return response.getBusinessSystemID();
    }

    @Override
    public List<BusinessSystem> read(ConnectionProperties properties,
                                     List<CommunicationComponentID> componentIDs) throws DirectoryOperationException {
        log.debug("#read: properties={}, componentIDs={}", properties, componentIDs);

        BusinessSystemReadIn requestPayload = objectFactory.createBusinessSystemReadIn();
        // The IDs are copied into the payload's own list rather than the caller's list being
        // shared.
        requestPayload.getBusinessSystemID().addAll(componentIDs);
        // Every read uses the USER read context.
        requestPayload.setReadContext(ReadContextCode.USER);

        JAXBElement<BusinessSystemReadIn> request = objectFactory.createBusinessSystemReadRequest(requestPayload);
        WebServiceRequest<JAXBElement<BusinessSystemReadIn>, BusinessSystemReadOut> requestBean = new WebServiceRequest<>(request, BusinessSystemReadOut.class, properties, DEFAULT_SERVICE);

        BusinessSystemReadOut response = readExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // Systems are returned unmapped, exactly as received in the response.
        return response.getBusinessSystem();
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties,
                                                     List<BusinessSystem> businessSystems,
                                                     ChangeListID changeListID,
                                                     boolean create) throws DirectoryOperationException {
        log.debug("#saveOrUpdate: properties={}, businessSystems={}, changeListID={}, create ={}): ", properties, businessSystems, changeListID, create);

        BusinessSystemCreateChangeIn requestPayload = objectFactory.createBusinessSystemCreateChangeIn();
        // A null changeListID throws NullPointerException here, before anything is sent.
        requestPayload.setChangeListID(changeListID.getChangeListID());
        // Restricted copies made by collectionMapper are what the service receives, not the
        // caller's objects.
        requestPayload.getBusinessSystem().addAll(collectionMapper.mapForward(businessSystems, null));

        // Same payload either way: create=true wraps it as a create request, create=false as a
        // change request.
        JAXBElement<BusinessSystemCreateChangeIn> request = create
                ? objectFactory.createBusinessSystemCreateRequest(requestPayload)
                : objectFactory.createBusinessSystemChangeRequest(requestPayload);

        WebServiceRequest<JAXBElement<BusinessSystemCreateChangeIn>, ConfigurationObjectModifyOut> requestBean = new WebServiceRequest<>(request, ConfigurationObjectModifyOut.class, properties, DEFAULT_SERVICE);

        ConfigurationObjectModifyOut response = saveChangeExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // %n puts a platform line separator before the listed systems in the message.
        checkErrorsIfNeed(response.getLogMessageCollection(), String.format("Error occurred while saving/changing business systems: %n %s", businessSystems));

        // If suppression is on, the response may still contain error messages when it is returned.
        return response;
    }

    @Override
    public ConfigurationObjectModifyOut delete(ConnectionProperties properties,
                                               List<CommunicationComponentID> componentIDs,
                                               ChangeListID changeListID) throws DirectoryOperationException {
        log.debug("#delete: properties={}, componentIDs={}, changeListID={}", properties, componentIDs, changeListID);

        BusinessSystemDeleteOpenForEditIn requestPayload = objectFactory.createBusinessSystemDeleteOpenForEditIn();
        // Dereferenced like in saveOrUpdate, so the change list must not be null.
        requestPayload.setChangeListID(changeListID.getChangeListID());
        // Deletion sends only IDs, so no mapping step is needed.
        requestPayload.getBusinessSystemID().addAll(componentIDs);

        JAXBElement<BusinessSystemDeleteOpenForEditIn> request = objectFactory.createBusinessSystemDeleteRequest(requestPayload);
        WebServiceRequest<JAXBElement<BusinessSystemDeleteOpenForEditIn>, ConfigurationObjectModifyOut> requestBean = new WebServiceRequest<>(request, ConfigurationObjectModifyOut.class, properties, DEFAULT_SERVICE);

        // The delete extractor returns the same modify response type as saveOrUpdate.
        ConfigurationObjectModifyOut response = deleteExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // Same check as saveOrUpdate, with the deleted IDs on a new line of the message.
        checkErrorsIfNeed(response.getLogMessageCollection(), String.format("Error occurred while deleting business systems: %n %s", componentIDs));

        return response;
    }
}
