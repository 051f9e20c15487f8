/*
 * Wraps one remote service for configuration scenarios in four calls: query returns matching IDs,
 * read returns full scenarios, saveOrUpdate creates or changes them, and delete removes them by
 * ID. Each call follows the same path: build a payload with the shared objectFactory, wrap it in
 * the matching JAXB request element, and bundle it with the caller's ConnectionProperties and the
 * service path into a WebServiceRequest. It then hands that request and the
 * webServiceTemplateFactory to the extractor for that operation. Only the two modifying calls pass
 * the response's log messages to checkErrorsIfNeed before returning it.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.ConfigurationScenarioCreateChangeIn;
import com.garravan.integration.directory.dto.ConfigurationScenarioDeleteOpenForEditIn;
import com.garravan.integration.directory.dto.ConfigurationScenarioQueryIn;
import com.garravan.integration.directory.dto.ConfigurationScenarioQueryOut;
import com.garravan.integration.directory.dto.ConfigurationScenarioReadIn;
import com.garravan.integration.directory.dto.ConfigurationScenarioReadOut;
import com.garravan.integration.directory.dto.ReadContextCode;
import com.garravan.integration.directory.dto.RestrictedConfigurationScenario;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.mapper.CollectionMapper;
import com.garravan.integration.directory.mapper.ConfigurationScenarioToRestrictedMapper;
import com.garravan.integration.directory.mapper.ObjectMapper;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConfigurationScenarioClientImpl extends AbstractClient implements ConfigurationScenarioClient {

    /**
     * Every operation in this class sends this path with the caller's ConnectionProperties, so
     * query, read, save and delete all address the same service.
     */
    private static final String DEFAULT_SERVICE = "/ConfigurationScenarioInService/ConfigurationScenarioInImplBean";

    /**
     * Built once when the class loads and shared by all instances; because this is a static
     * initializer, the administrativeDataMapper it reads must itself be static.
     */
    private static final ObjectMapper<ConfigurationScenario, RestrictedConfigurationScenario> elementMapper =
        new ConfigurationScenarioToRestrictedMapper(administrativeDataMapper);

    /**
     * Applies elementMapper to each list element, turning ConfigurationScenario objects into the
     * RestrictedConfigurationScenario form that the create/change payload holds.
     */
    private static final ObjectMapper<List<ConfigurationScenario>, List<RestrictedConfigurationScenario>> collectionMapper =
        new CollectionMapper<>(elementMapper);

    /**
     * There is one extractor per operation; each gets webServiceTemplateFactory together with the
     * typed request on every call and returns the typed response.
     */
    private WebServiceExtractor<JAXBElement<ConfigurationScenarioQueryIn>, ConfigurationScenarioQueryOut> queryExtractor;
    private WebServiceExtractor<JAXBElement<ConfigurationScenarioReadIn>, ConfigurationScenarioReadOut> readExtractor;
    private WebServiceExtractor<JAXBElement<ConfigurationScenarioCreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor;
    private WebServiceExtractor<JAXBElement<ConfigurationScenarioDeleteOpenForEditIn>, ConfigurationObjectModifyOut> deleteExtractor;
    private WebServiceTemplateFactory webServiceTemplateFactory;

    public ConfigurationScenarioClientImpl() {

    }

    /**
     * Stores the collaborators as given; save and delete share the ConfigurationObjectModifyOut
     * response type but keep separate extractors because their request types differ.
     */
    public ConfigurationScenarioClientImpl(WebServiceExtractor<JAXBElement<ConfigurationScenarioQueryIn>,
        ConfigurationScenarioQueryOut> queryExtractor, WebServiceExtractor<JAXBElement<ConfigurationScenarioReadIn>,
        ConfigurationScenarioReadOut> readExtractor, WebServiceExtractor<JAXBElement<ConfigurationScenarioCreateChangeIn>,
        ConfigurationObjectModifyOut> saveChangeExtractor, WebServiceExtractor<JAXBElement<ConfigurationScenarioDeleteOpenForEditIn>,
        ConfigurationObjectModifyOut> deleteExtractor, WebServiceTemplateFactory webServiceTemplateFactory) {

        this.queryExtractor = queryExtractor;
        this.readExtractor = readExtractor;
        this.saveChangeExtractor = saveChangeExtractor;
        this.deleteExtractor = deleteExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
    }

    /**
     * A null ID leaves the payload's ID field unset, while a non-null one is copied onto it; the
     * service's ID list is returned as received.
     */
    @Override
    public List<String> query(ConnectionProperties properties, String configurationScenarioID) throws DirectoryOperationException {
        log.debug("#query: properties={}, configurationScenarioID={}", properties, configurationScenarioID);
        ConfigurationScenarioQueryIn requestPayload = objectFactory.createConfigurationScenarioQueryIn();
        if (configurationScenarioID != null)
            requestPayload.setConfigurationScenarioID(configurationScenarioID);
        JAXBElement<ConfigurationScenarioQueryIn> request = objectFactory.createConfigurationScenarioQueryRequest(requestPayload);
        WebServiceRequest<JAXBElement<ConfigurationScenarioQueryIn>, ConfigurationScenarioQueryOut> requestBean =
            new WebServiceRequest<>(request, ConfigurationScenarioQueryOut.class, properties, DEFAULT_SERVICE);
        // Unlike saveOrUpdate and delete, the response is returned without any mapping or
        // log-message check.
        ConfigurationScenarioQueryOut response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        return response.getConfigurationScenarioID();
    }

    /**
     * Each requested ID is appended to the payload's list, so an empty list sends a read that
     * names no scenario.
     */
    @Override
    public List<ConfigurationScenario> read(ConnectionProperties properties, List<String> scenarioIds) throws DirectoryOperationException {
        log.debug("#read: properties={}, scenarioIds={}", properties, scenarioIds);
        ConfigurationScenarioReadIn requestPayload = objectFactory.createConfigurationScenarioReadIn();
        requestPayload.getConfigurationScenarioID().addAll(scenarioIds);
        // The read context is fixed to USER on every call; callers have no way to pick another.
        requestPayload.setReadContext(ReadContextCode.USER);
        JAXBElement<ConfigurationScenarioReadIn> request = objectFactory.createConfigurationScenarioReadRequest(requestPayload);
        WebServiceRequest<JAXBElement<ConfigurationScenarioReadIn>, ConfigurationScenarioReadOut> requestBean =
            new WebServiceRequest<>(request, ConfigurationScenarioReadOut.class, properties, DEFAULT_SERVICE);
        ConfigurationScenarioReadOut response = readExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        return response.getConfigurationScenario();
    }

    /**
     * Sends a single request covering all given scenarios under one change list, then checks the
     * response's log messages before returning the response itself.
     */
    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(
        ConnectionProperties properties,
        List<ConfigurationScenario> configurationScenarios,
        ChangeListID changeListID,
        boolean create
    ) throws DirectoryOperationException {
        log.debug(
            "#saveOrUpdate: properties={}, configurationScenarios={}, changeListID={}, create={}",
            properties,
            configurationScenarios,
            changeListID,
            create
        );
        ConfigurationScenarioCreateChangeIn requestPayload = objectFactory.createConfigurationScenarioCreateChangeIn();
        // changeListID is dereferenced here, so a null argument throws NullPointerException before
        // any request is built or sent.
        requestPayload.setChangeListID(changeListID.getChangeListID());
        // Scenarios are mapped to their restricted form first, because the create/change payload
        // holds RestrictedConfigurationScenario rather than ConfigurationScenario.
        requestPayload.getConfigurationScenario().addAll(collectionMapper.mapForward(configurationScenarios, null));
        // The payload is identical in both branches; create=true wraps it as a create request and
        // create=false as a change request.
        JAXBElement<ConfigurationScenarioCreateChangeIn> request = create
            ? objectFactory.createConfigurationScenarioCreateRequest(requestPayload)
            : objectFactory.createConfigurationScenarioChangeRequest(requestPayload);
        WebServiceRequest<JAXBElement<ConfigurationScenarioCreateChangeIn>, ConfigurationObjectModifyOut> requestBean =
            new WebServiceRequest<>(request, ConfigurationObjectModifyOut.class, properties, DEFAULT_SERVICE);
        ConfigurationObjectModifyOut response = saveChangeExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        // The text passed along names the submitted scenarios after a %n, which String.format
        // expands to the platform line separator.
        checkErrorsIfNeed(
            response.getLogMessageCollection(),
            String.format("Error occurred while saving/changing configuration scenarios: %n %s", configurationScenarios)
        );
        return response;
    }

    /**
     * Only IDs are sent, so no mapping is needed; changeListID must be non-null because it is
     * dereferenced at once.
     */
    @Override
    public ConfigurationObjectModifyOut delete(
        ConnectionProperties properties,
        List<String> scenarioIds,
        ChangeListID changeListID
    ) throws DirectoryOperationException {
        log.debug("#delete: properties={}, scenarioIds={}, changeListID={}", properties, scenarioIds, changeListID);
        ConfigurationScenarioDeleteOpenForEditIn requestPayload = objectFactory.createConfigurationScenarioDeleteOpenForEditIn();
        requestPayload.setChangeListID(changeListID.getChangeListID());
        requestPayload.getConfigurationScenarioID().addAll(scenarioIds);
        JAXBElement<ConfigurationScenarioDeleteOpenForEditIn> request = objectFactory.createConfigurationScenarioDeleteRequest(requestPayload);
        WebServiceRequest<JAXBElement<ConfigurationScenarioDeleteOpenForEditIn>, ConfigurationObjectModifyOut> requestBean =
            new WebServiceRequest<>(request, ConfigurationObjectModifyOut.class, properties, DEFAULT_SERVICE);
        ConfigurationObjectModifyOut response = deleteExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        // Same log check as saveOrUpdate, but the message lists the IDs, e.g. "[A, B]" when
        // scenarioIds holds A and B.
        checkErrorsIfNeed(
            response.getLogMessageCollection(),
            String.format("Error occurred while deleting configuration scenarios: %n %s", scenarioIds)
        );
        return response;
    }
}
