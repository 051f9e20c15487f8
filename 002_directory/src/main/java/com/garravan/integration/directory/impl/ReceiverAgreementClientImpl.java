/*
 * Wraps the remote receiver-agreement service: querying agreement IDs, reading agreements by ID,
 * creating or changing them inside a change list, and deleting them by ID. Every operation builds
 * a JAXB payload with the inherited object factory and wraps it in its named XML element. It
 * bundles that with the connection properties and the fixed endpoint path and sends it through
 * that operation's extractor with the stored template factory. Agreements to be written are first
 * converted to their restricted form by mappers shared by all instances. Both write operations
 * hand the response's log messages to the inherited checkErrorsIfNeed before returning.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReadContextCode;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ReceiverAgreementCreateChangeIn;
import com.garravan.integration.directory.dto.ReceiverAgreementDeleteOpenForEditIn;
import com.garravan.integration.directory.dto.ReceiverAgreementQueryIn;
import com.garravan.integration.directory.dto.ReceiverAgreementQueryOut;
import com.garravan.integration.directory.dto.ReceiverAgreementReadIn;
import com.garravan.integration.directory.dto.ReceiverAgreementReadOut;
import com.garravan.integration.directory.dto.RestrictedReceiverAgreement;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.mapper.CollectionMapper;
import com.garravan.integration.directory.mapper.ObjectMapper;
import com.garravan.integration.directory.mapper.ReceiverAgreementToRestrictedMapper;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Client for accessing ReceiverAgreementIn service. Interaction is implemented based on JAXB POJO models
 * located in com.garravan.integration.directory.dto package.
 *
 */
@Slf4j
public class ReceiverAgreementClientImpl extends AbstractClient implements ReceiverAgreementClient {

    /**
     * Endpoint path used by every operation, so only the wrapping XML element tells a query, read,
     * create, change or delete apart.
     */
    private static final String DEFAULT_SERVICE = "/ReceiverAgreementInService/ReceiverAgreementInImplBean";

    /**
     * Built once at class initialisation from the inherited static administrativeDataMapper and
     * shared by every instance; it yields the RestrictedReceiverAgreement objects the
     * create/change payload holds.
     */
    private static final ObjectMapper<ReceiverAgreement, RestrictedReceiverAgreement> elementMapper =
        new ReceiverAgreementToRestrictedMapper(administrativeDataMapper);
    /**
     * Lifts elementMapper to whole lists for saveOrUpdate.
     */
    private static final ObjectMapper<List<ReceiverAgreement>, List<RestrictedReceiverAgreement>> collectionMapper =
        new CollectionMapper<>(elementMapper);

    /**
     * One extractor per remote operation, typed by the request element it sends and the response
     * class it returns; set only by the five-argument constructor.
     */
    private WebServiceExtractor<JAXBElement<ReceiverAgreementQueryIn>, ReceiverAgreementQueryOut> queryExtractor;
    private WebServiceExtractor<JAXBElement<ReceiverAgreementReadIn>, ReceiverAgreementReadOut> readExtractor;
    private WebServiceExtractor<JAXBElement<ReceiverAgreementCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor;
    private WebServiceExtractor<JAXBElement<ReceiverAgreementDeleteOpenForEditIn>, ConfigurationObjectModifyOut> deleteExtractor;
    private WebServiceTemplateFactory webServiceTemplateFactory;

    /**
     * Leaves every extractor and the template factory null, so any operation called before they
     * are assigned dereferences a null extractor.
     */
    public ReceiverAgreementClientImpl() {

    }

    /**
     * Stores the collaborators as given, without null checks.
     */
    public ReceiverAgreementClientImpl(
        WebServiceExtractor<JAXBElement<ReceiverAgreementQueryIn>, ReceiverAgreementQueryOut> queryExtractor,
        WebServiceExtractor<JAXBElement<ReceiverAgreementReadIn>, ReceiverAgreementReadOut> readExtractor,
        WebServiceExtractor<JAXBElement<ReceiverAgreementCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor,
        WebServiceExtractor<JAXBElement<ReceiverAgreementDeleteOpenForEditIn>, ConfigurationObjectModifyOut> deleteExtractor,
        WebServiceTemplateFactory webServiceTemplateFactory
    ) {
        this.queryExtractor = queryExtractor;
        this.readExtractor = readExtractor;
        this.saveChangeExtractor = saveChangeExtractor;
        this.deleteExtractor = deleteExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    @Override
    public List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID messageHeaderID)
        throws DirectoryOperationException {

        log.debug("#query: properties={}, messageHeaderID={}", properties, messageHeaderID);
        ReceiverAgreementQueryIn requestPayload = objectFactory.createReceiverAgreementQueryIn();
        // A null ID leaves the payload's ID unset, so the query goes out without an ID criterion
        // instead of failing.
        if (messageHeaderID != null) {
            requestPayload.setReceiverAgreementID(messageHeaderID);
        }
        JAXBElement<ReceiverAgreementQueryIn> request = objectFactory.createReceiverAgreementQueryRequest(requestPayload);
        WebServiceRequest<JAXBElement<ReceiverAgreementQueryIn>, ReceiverAgreementQueryOut> requestBean =
            new WebServiceRequest<>(
                request,
                ReceiverAgreementQueryOut.class,
                properties,
                DEFAULT_SERVICE
            );
        ReceiverAgreementQueryOut responseWrapper = queryExtractor.requestRemoteService(
            webServiceTemplateFactory,
            requestBean
        );
        // Returns the response's ID list directly; queries run no log-message check.
        return responseWrapper.getReceiverAgreementID();
    }

    @Override
    public List<ReceiverAgreement> read(ConnectionProperties properties, List<MessageHeaderID> agreementsIds)
        throws DirectoryOperationException {

        log.debug("#read: properties={}", properties);
        ReceiverAgreementReadIn requestPayload = objectFactory.createReceiverAgreementReadIn();
        // Every given ID is added to the payload; an empty list sends a read that names no IDs.
        requestPayload.getReceiverAgreementID().addAll(agreementsIds);
        // Reads are always made in the USER context.
        requestPayload.setReadContext(ReadContextCode.USER);
        JAXBElement<ReceiverAgreementReadIn> request = objectFactory.createReceiverAgreementReadRequest(requestPayload);
        WebServiceRequest<JAXBElement<ReceiverAgreementReadIn>, ReceiverAgreementReadOut> requestBean =
            new WebServiceRequest<>(
                request,
                ReceiverAgreementReadOut.class,
                properties,
                DEFAULT_SERVICE
            );
        ReceiverAgreementReadOut responseWrapper = readExtractor.requestRemoteService(
            webServiceTemplateFactory,
            requestBean
        );
        // Returns the agreements from the response as they are, with no log-message check.
        return responseWrapper.getReceiverAgreement();
    }

    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(
        ConnectionProperties properties,
        List<ReceiverAgreement> receiverAgreements,
        ChangeListID changeListID,
        boolean create
    ) throws DirectoryOperationException {
        log.debug("#saveOrUpdate: properties={}, receiverAgreements={}, changeListID={}, create={}",
            properties, receiverAgreements, changeListID, create);
        ReceiverAgreementCreateChangeIn requestPayload = objectFactory.createReceiverAgreementCreateChangeIn();
        // changeListID is dereferenced here, so a null change list fails with NullPointerException
        // before the request is built; only its inner ID goes into the payload.
        requestPayload.setChangeListID(changeListID.getChangeListID());
        // The payload carries the restricted form produced by collectionMapper, not the caller's
        // own agreements.
        requestPayload.getReceiverAgreement().addAll(collectionMapper.mapForward(receiverAgreements, null));
        // The flag picks only the element name: create=true sends a create request, create=false a
        // change request, with the same payload, extractor and endpoint in both cases.
        JAXBElement<ReceiverAgreementCreateChangeIn> request = create ?
            objectFactory.createReceiverAgreementCreateRequest(requestPayload) :
            objectFactory.createReceiverAgreementChangeRequest(requestPayload);
        WebServiceRequest<JAXBElement<ReceiverAgreementCreateChangeIn>, ConfigurationObjectModifyOut> requestBean =
            new WebServiceRequest<>(
                request,
                ConfigurationObjectModifyOut.class,
                properties,
                DEFAULT_SERVICE
            );
        // One extractor serves both create and change, as both share the payload type and response
        // class.
        ConfigurationObjectModifyOut response =
            saveChangeExtractor.requestRemoteService(
                webServiceTemplateFactory,
                requestBean
            );
        // The context text is formatted on every call, whether or not errors are logged; %n puts
        // the agreements' toString output on a new line.
        checkErrorsIfNeed(
            response.getLogMessageCollection(),
            String.format(
                "Error occurred while saving/changing receiver agreements: %n %s",
                receiverAgreements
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
        ReceiverAgreementDeleteOpenForEditIn requestPayload = objectFactory.createReceiverAgreementDeleteOpenForEditIn();
        // As in saveOrUpdate, a null changeListID fails here before the request is built.
        requestPayload.setChangeListID(changeListID.getChangeListID());
        // IDs are sent as given, with no mapping step.
        requestPayload.getReceiverAgreementID().addAll(headerIDs);
        JAXBElement<ReceiverAgreementDeleteOpenForEditIn> request =
            objectFactory.createReceiverAgreementDeleteRequest(requestPayload);
        WebServiceRequest<JAXBElement<ReceiverAgreementDeleteOpenForEditIn>, ConfigurationObjectModifyOut> requestBean =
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
        // Same check as in saveOrUpdate, naming the deleted IDs instead of the agreements.
        checkErrorsIfNeed(
            response.getLogMessageCollection(),
            String.format(
                "Error occurred while deleting receiver agreements: %n %s",
                headerIDs
            )
        );
        return response;
    }

}
