/*
 * Client for business components on the directory web service. Each of its four operations does
 * the same steps. It fills a payload from the shared objectFactory, wraps the payload in a
 * JAXBElement and a WebServiceRequest aimed at DEFAULT_SERVICE with the caller's connection
 * properties, and passes it with the template factory to that operation's own extractor. Query and
 * read return lists from the response without checking its log. saveOrUpdate and delete send the
 * response log through checkErrorsIfNeed, so the inherited suppressErrorHandling flag decides
 * whether errors throw. Only saveOrUpdate converts its input, turning components into their
 * restricted form before sending.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessComponentCreateChangeIn;
import com.garravan.integration.directory.dto.BusinessComponentDeleteOpenForEditIn;
import com.garravan.integration.directory.dto.BusinessComponentQueryIn;
import com.garravan.integration.directory.dto.BusinessComponentQueryOut;
import com.garravan.integration.directory.dto.BusinessComponentReadIn;
import com.garravan.integration.directory.dto.BusinessComponentReadOut;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ReadContextCode;
import com.garravan.integration.directory.dto.RestrictedBusinessComponent;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.mapper.CollectionMapper;
import com.garravan.integration.directory.mapper.ComponentCommonToRestrictedMapper;
import com.garravan.integration.directory.mapper.ObjectMapper;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BusinessComponentClientImpl extends AbstractClient implements BusinessComponentClient {

    /**
     * Service path sent with every request of this client; all four operations use it.
     */
    private static final String DEFAULT_SERVICE = "/BusinessComponentInService/BusinessComponentInImplBean";

    /**
     * Built on the inherited administrativeDataMapper; static, so all instances share it.
     */
    private static final ObjectMapper<BusinessComponent, RestrictedBusinessComponent> elementMapper = new ComponentCommonToRestrictedMapper(administrativeDataMapper);

    /**
     * Wraps elementMapper for whole lists; only saveOrUpdate uses it.
     */
    private static final ObjectMapper<List<BusinessComponent>, List<RestrictedBusinessComponent>> collectionMapper = new CollectionMapper<>(elementMapper);

    /**
     * One extractor per operation, each typed to its request element and response class; this one
     * serves query.
     */
    private WebServiceExtractor<JAXBElement<BusinessComponentQueryIn>, BusinessComponentQueryOut> queryExtractor;

    private WebServiceExtractor<JAXBElement<BusinessComponentReadIn>, BusinessComponentReadOut> readExtractor;

    /**
     * Shared by the create and change paths, which send the same payload type.
     */
    private WebServiceExtractor<JAXBElement<BusinessComponentCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor;

    private WebServiceExtractor<JAXBElement<BusinessComponentDeleteOpenForEditIn>, ConfigurationObjectModifyOut> deleteExtractor;

    /**
     * Handed to every extractor call along with the request.
     */
    private WebServiceTemplateFactory webServiceTemplateFactory;

    /**
     * Leaves every extractor and the template factory null.
     */
    @SuppressWarnings("unused")
    public BusinessComponentClientImpl() {
    }

    /**
     * Takes all collaborators at once; this is the only shown way to set them.
     */
    public BusinessComponentClientImpl(WebServiceExtractor<JAXBElement<BusinessComponentQueryIn>, BusinessComponentQueryOut> queryExtractor,
                                       WebServiceExtractor<JAXBElement<BusinessComponentReadIn>, BusinessComponentReadOut> readExtractor,
                                       WebServiceExtractor<JAXBElement<BusinessComponentCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor,
                                       WebServiceExtractor<JAXBElement<BusinessComponentDeleteOpenForEditIn>, ConfigurationObjectModifyOut> deleteExtractor,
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

        BusinessComponentQueryIn requestPayload = objectFactory.createBusinessComponentQueryIn();
        // With a null componentID the payload is sent with no ID set.
        if (componentID != null) {
            requestPayload.setBusinessComponentID(componentID);
        }

        // The factory chooses the query root element; the payload alone does not identify the
        // operation.
        JAXBElement<BusinessComponentQueryIn> request = objectFactory.createBusinessComponentQueryRequest(requestPayload);
        WebServiceRequest<JAXBElement<BusinessComponentQueryIn>, BusinessComponentQueryOut> requestBean = new WebServiceRequest<>(request, BusinessComponentQueryOut.class, properties, DEFAULT_SERVICE);

        BusinessComponentQueryOut response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        // The response's ID list is returned as is; query runs no error check, whatever the flag.
        return response.getBusinessComponentID();
    }

    @Override
    public List<BusinessComponent> read(ConnectionProperties properties,
                                        List<CommunicationComponentID> componentIDs) throws DirectoryOperationException {
        log.debug("#read: properties={}, componentIDs={}", properties, componentIDs);

        BusinessComponentReadIn requestPayload = objectFactory.createBusinessComponentReadIn();
        // addAll copies the caller's IDs into the payload list, so later changes to the caller's
        // list do not alter this request.
        requestPayload.getBusinessComponentID().addAll(componentIDs);
        // Read context is fixed to USER for every read; callers cannot choose another.
        requestPayload.setReadContext(ReadContextCode.USER);

        JAXBElement<BusinessComponentReadIn> request = objectFactory.createBusinessComponentReadRequest(requestPayload);
        WebServiceRequest<JAXBElement<BusinessComponentReadIn>, BusinessComponentReadOut> requestBean = new WebServiceRequest<>(request, BusinessComponentReadOut.class, properties, DEFAULT_SERVICE);

        BusinessComponentReadOut response = readExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        // The components come back as the service returned them, with no mapping and no error
        // check.
        return response.getBusinessComponent();
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties,
                                                     List<BusinessComponent> businessComponents,
                                                     ChangeListID changeListID,
                                                     boolean create) throws DirectoryOperationException {
        log.debug("#saveOrUpdate: properties={}, businessComponents={}, changeListID={}, create={})", properties, businessComponents, changeListID, create);

        BusinessComponentCreateChangeIn requestPayload = objectFactory.createBusinessComponentCreateChangeIn();
        // changeListID is dereferenced here, so a null value throws NullPointerException before
        // any request is sent.
        requestPayload.setChangeListID(changeListID.getChangeListID());
        // The payload holds restricted copies produced by collectionMapper, not the caller's
        // BusinessComponent objects.
        requestPayload.getBusinessComponent().addAll(collectionMapper.mapForward(businessComponents, null));

        // The create flag only selects the wrapping element: true wraps the same payload as a
        // create request, false as a change request.
        JAXBElement<BusinessComponentCreateChangeIn> request = create
                ? objectFactory.createBusinessComponentCreateRequest(requestPayload)
                : objectFactory.createBusinessComponentChangeRequest(requestPayload);

        WebServiceRequest<JAXBElement<BusinessComponentCreateChangeIn>, ConfigurationObjectModifyOut> requestBean = new WebServiceRequest<>(request, ConfigurationObjectModifyOut.class, properties, DEFAULT_SERVICE);

        // The response is obtained first so its log can be checked on the next line.
        ConfigurationObjectModifyOut response = saveChangeExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // The message embeds the components' toString output; it is used only if the check is not
        // suppressed.
        checkErrorsIfNeed(response.getLogMessageCollection(), String.format("Error occurred while saving/changing business components: %s", businessComponents));

        // With suppression on, a response containing error messages is still returned here.
        return response;
    }

    @Override
    public ConfigurationObjectModifyOut delete(ConnectionProperties properties,
                                               List<CommunicationComponentID> componentIDs,
                                               ChangeListID changeListID) throws DirectoryOperationException {
        log.debug("#delete: properties={}, componentIDs={}, changeListID={}", properties, componentIDs, changeListID);

        BusinessComponentDeleteOpenForEditIn requestPayload = objectFactory.createBusinessComponentDeleteOpenForEditIn();
        // As in saveOrUpdate, a null changeListID fails here, before the remote call.
        requestPayload.setChangeListID(changeListID.getChangeListID());
        // Deletion is by ID only, so no mapper is involved.
        requestPayload.getBusinessComponentID().addAll(componentIDs);

        // There is one delete element; this payload type has no create/change split.
        JAXBElement<BusinessComponentDeleteOpenForEditIn> request = objectFactory.createBusinessComponentDeleteRequest(requestPayload);
        WebServiceRequest<JAXBElement<BusinessComponentDeleteOpenForEditIn>, ConfigurationObjectModifyOut> requestBean = new WebServiceRequest<>(request, ConfigurationObjectModifyOut.class, properties, DEFAULT_SERVICE);

        ConfigurationObjectModifyOut response = deleteExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // Checked like saveOrUpdate, with the IDs listed in the error text.
        checkErrorsIfNeed(response.getLogMessageCollection(), String.format("Error occurred while deleting business components: %s", componentIDs));

        return response;
    }
}
