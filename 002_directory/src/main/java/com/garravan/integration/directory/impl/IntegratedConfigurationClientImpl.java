/*
 * Wraps the remote integrated-configuration service in four operations: querying IDs, reading full
 * objects by ID, creating or changing objects inside a change list, and deleting them by ID. Each
 * method takes the same path. It builds a JAXB payload, wraps it in its named XML element from the
 * object factory, and bundles that with the connection properties and the fixed endpoint path into
 * a WebServiceRequest. It then hands the request to that operation's own extractor together with
 * the stored template factory. The two write operations then pass the response's log messages to
 * the inherited checkErrorsIfNeed before returning the response.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationCreateChangeIn;
import com.garravan.integration.directory.dto.IntegratedConfigurationDeleteOpenForEditIn;
import com.garravan.integration.directory.dto.IntegratedConfigurationQueryIn;
import com.garravan.integration.directory.dto.IntegratedConfigurationQueryOut;
import com.garravan.integration.directory.dto.IntegratedConfigurationReadIn;
import com.garravan.integration.directory.dto.IntegratedConfigurationReadOut;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ObjectFactory;
import com.garravan.integration.directory.dto.ReadContextCode;
import com.garravan.integration.directory.dto.RestrictedIntegratedConfiguration;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.mapper.CollectionMapper;
import com.garravan.integration.directory.mapper.IntegratedConfigurationCommonToRestrictedMapper;
import com.garravan.integration.directory.mapper.ObjectMapper;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Client for accessing IntegratedConfigurationIn service
 *
 */
@Slf4j
public class IntegratedConfigurationClientImpl extends AbstractClient implements IntegratedConfigurationClient {

    /**
     * Endpoint path used by every operation of this client, so only the wrapping XML element
     * differs between a query, read, create, change and delete.
     */
    private static final String DEFAULT_SERVICE = "/IntegratedConfigurationInService/IntegratedConfigurationInImplBean";

    /**
     * Built once at class initialisation from the inherited static administrativeDataMapper and
     * shared by every instance; it produces the RestrictedIntegratedConfiguration objects the
     * create/change payload holds.
     */
    private static final ObjectMapper<IntegratedConfiguration, RestrictedIntegratedConfiguration> elementMapper =
        new IntegratedConfigurationCommonToRestrictedMapper(administrativeDataMapper);
    /**
     * Lifts elementMapper to whole lists, so saveOrUpdate can convert the caller's list in one
     * call.
     */
    private static final ObjectMapper<List<IntegratedConfiguration>, List<RestrictedIntegratedConfiguration>> collectionMapper =
        new CollectionMapper<>(elementMapper);

    /**
     * One extractor per remote operation, each typed by the request element it sends and the
     * response class it returns; these and the template factory are set only by the five-argument
     * constructor.
     */
    private WebServiceExtractor<JAXBElement<IntegratedConfigurationQueryIn>, IntegratedConfigurationQueryOut> queryExtractor;
    private WebServiceExtractor<JAXBElement<IntegratedConfigurationReadIn>, IntegratedConfigurationReadOut> readExtractor;
    private WebServiceExtractor<JAXBElement<IntegratedConfigurationCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor;
    private WebServiceExtractor<JAXBElement<IntegratedConfigurationDeleteOpenForEditIn>, ConfigurationObjectModifyOut> deleteExtractor;
    private WebServiceTemplateFactory webServiceTemplateFactory;

    /**
     * Leaves every extractor and the template factory null, so any operation called before they
     * are assigned dereferences a null extractor.
     */
    public IntegratedConfigurationClientImpl() {

    }

    /**
     * Stores the collaborators as given, without null checks; the same template factory is handed
     * to whichever extractor a call uses.
     */
    public IntegratedConfigurationClientImpl(
        WebServiceExtractor<JAXBElement<IntegratedConfigurationQueryIn>, IntegratedConfigurationQueryOut> queryExtractor,
        WebServiceExtractor<JAXBElement<IntegratedConfigurationReadIn>, IntegratedConfigurationReadOut> readExtractor,
        WebServiceExtractor<JAXBElement<IntegratedConfigurationCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor,
        WebServiceExtractor<JAXBElement<IntegratedConfigurationDeleteOpenForEditIn>, ConfigurationObjectModifyOut> deleteExtractor,
        WebServiceTemplateFactory webServiceTemplateFactory
    ) {
        this.queryExtractor = queryExtractor;
        this.readExtractor = readExtractor;
        this.saveChangeExtractor = saveChangeExtractor;
        this.deleteExtractor = deleteExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    @Override
    public List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID messageHeaderID) throws DirectoryOperationException {
        log.debug("#query: properties={}, messageHeaderID={}", properties, messageHeaderID);
        IntegratedConfigurationQueryIn requestPayload = objectFactory.createIntegratedConfigurationQueryIn();
        // A null ID leaves the payload's ID unset, so the query goes out without an ID criterion
        // instead of failing.
        if (messageHeaderID != null) {
            requestPayload.setIntegratedConfigurationID(messageHeaderID);
        }
        // The named element is what gets sent; the request bean carries it together with the
        // expected response class, the connection properties and the endpoint path.
        JAXBElement<IntegratedConfigurationQueryIn> request = objectFactory.createIntegratedConfigurationQueryRequest(requestPayload);
        WebServiceRequest<JAXBElement<IntegratedConfigurationQueryIn>, IntegratedConfigurationQueryOut> requestBean =
            new WebServiceRequest<>(
                request,
                IntegratedConfigurationQueryOut.class,
                properties,
                DEFAULT_SERVICE
            );
        IntegratedConfigurationQueryOut response = queryExtractor.requestRemoteService(
            webServiceTemplateFactory,
            requestBean
        );
        // Returns the response's ID list directly; unlike the write operations, a query runs no
        // log-message check.
        return response.getIntegratedConfigurationID();
    }

    @Override
    public List<IntegratedConfiguration> read(ConnectionProperties properties, List<MessageHeaderID> icoIds) throws DirectoryOperationException {
        log.debug("#read: properties={}, icoIds={}", properties, icoIds);
        // Creates a local ObjectFactory that shadows the inherited objectFactory for the rest of
        // this method; the other operations use the inherited one.
        ObjectFactory objectFactory = new ObjectFactory();
        IntegratedConfigurationReadIn requestPayload = objectFactory.createIntegratedConfigurationReadIn();
        // Every given ID is added to the payload; an empty list sends a read that names no IDs.
        requestPayload.getIntegratedConfigurationID().addAll(icoIds);
        // Reads are always made in the USER context.
        requestPayload.setReadContext(ReadContextCode.USER);
        JAXBElement<IntegratedConfigurationReadIn> request = objectFactory.createIntegratedConfigurationReadRequest(requestPayload);
        WebServiceRequest<JAXBElement<IntegratedConfigurationReadIn>, IntegratedConfigurationReadOut> requestBean =
            new WebServiceRequest<>(
                request,
                IntegratedConfigurationReadOut.class,
                properties,
                DEFAULT_SERVICE
            );
        // Returns the configurations from the response as they are; no log-message check follows a
        // read.
        return readExtractor
            .requestRemoteService(webServiceTemplateFactory, requestBean)
            .getIntegratedConfiguration();
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(
        ConnectionProperties properties,
        List<IntegratedConfiguration> integratedConfigurations,
        ChangeListID changeListID,
        boolean create
    ) throws DirectoryOperationException {
        log.debug("#saveOrUpdate: properties={}, integratedConfigurations={}, changeListID={}, create={}",
            properties, integratedConfigurations, changeListID, create);
        IntegratedConfigurationCreateChangeIn requestPayload =
            objectFactory.createIntegratedConfigurationCreateChangeIn();
        // changeListID is dereferenced here, so a null change list fails with NullPointerException
        // before any request is built; only its inner ID is copied into the payload.
        requestPayload.setChangeListID(changeListID.getChangeListID());
        // The payload carries the restricted form produced by collectionMapper, not the caller's
        // own objects.
        requestPayload.getIntegratedConfiguration().addAll(
            collectionMapper.mapForward(integratedConfigurations, null)
        );
        // The flag picks only the element name: create=true wraps the payload as a create request,
        // create=false as a change request, while payload, extractor and endpoint stay the same.
        JAXBElement<IntegratedConfigurationCreateChangeIn> request = create ?
            objectFactory.createIntegratedConfigurationCreateRequest(requestPayload) :
            objectFactory.createIntegratedConfigurationChangeRequest(requestPayload);
        WebServiceRequest<JAXBElement<IntegratedConfigurationCreateChangeIn>, ConfigurationObjectModifyOut> requestBean =
            new WebServiceRequest<>(
                request,
                ConfigurationObjectModifyOut.class,
                properties,
                DEFAULT_SERVICE
            );
        // One extractor serves both create and change, since both send the same payload type and
        // expect the same response class.
        ConfigurationObjectModifyOut response =
            saveChangeExtractor.requestRemoteService(
                webServiceTemplateFactory,
                requestBean
            );
        // The context text is formatted on every call, whether or not the log holds errors; %n
        // inserts the platform line break before the list's toString output.
        checkErrorsIfNeed(
            response.getLogMessageCollection(),
            String.format(
                "Error occurred while saving/changing integrated configurations: %n %s",
                integratedConfigurations
            )
        );
        // Returns the full response, log messages included, once the check has returned normally.
        return response;
    }

    @Override
    public ConfigurationObjectModifyOut delete(
        ConnectionProperties properties,
        List<MessageHeaderID> headerIDs,
        ChangeListID changeListID
    ) throws DirectoryOperationException {
        log.debug("#delete: properties={}, headerIDs={}, changeListID={}", properties, headerIDs, changeListID);
        IntegratedConfigurationDeleteOpenForEditIn requestPayload =
            objectFactory.createIntegratedConfigurationDeleteOpenForEditIn();
        // As in saveOrUpdate, a null changeListID fails here before the request is built.
        requestPayload.setChangeListID(changeListID.getChangeListID());
        // IDs are sent as given, with no mapping step, unlike the objects in saveOrUpdate.
        requestPayload.getIntegratedConfigurationID().addAll(headerIDs);
        JAXBElement<IntegratedConfigurationDeleteOpenForEditIn> request =
            objectFactory.createIntegratedConfigurationDeleteRequest(requestPayload);
        WebServiceRequest<JAXBElement<IntegratedConfigurationDeleteOpenForEditIn>, ConfigurationObjectModifyOut> requestBean =
            new WebServiceRequest<>(
                request,
                ConfigurationObjectModifyOut.class,
                properties,
                DEFAULT_SERVICE
            );
        // Delete has its own extractor, though it expects the same response type as save/change.
        ConfigurationObjectModifyOut response =
            deleteExtractor.requestRemoteService(
                webServiceTemplateFactory,
                requestBean
            );
        // Same check as in saveOrUpdate, with the deleted IDs in the context text instead of the
        // objects.
        checkErrorsIfNeed(
            response.getLogMessageCollection(),
            String.format(
                "Error occurred while deleting integrated configurations: %n %s",
                headerIDs
            )
        );
        return response;
    }

}
