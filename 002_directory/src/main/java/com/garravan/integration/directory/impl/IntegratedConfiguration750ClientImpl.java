/*
 * Wraps the remote service for integrated configurations, keyed by MessageHeaderID, in query, read
 * and create-or-change calls, plus a check of whether the service endpoint is deployed at all. The
 * three SOAP calls share one path: build a payload, wrap it in the matching JAXB request element,
 * and pair it with the caller's ConnectionProperties and SERVICE_PATH. The extractor for that
 * operation then sends it through webServiceTemplateFactory. Only saveOrUpdate maps entities to
 * their restricted form and checks the response's log messages. isServiceAvailable bypasses the
 * SOAP layer and sends a bare HTTP HEAD to the same path, using a client built from
 * httpClientsFactory and tlsSocketStrategy.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfiguration750CreateChangeIn;
import com.garravan.integration.directory.dto.IntegratedConfiguration750ReadOut;
import com.garravan.integration.directory.dto.IntegratedConfigurationQueryIn;
import com.garravan.integration.directory.dto.IntegratedConfigurationQueryOut;
import com.garravan.integration.directory.dto.IntegratedConfigurationReadIn;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ObjectFactory;
import com.garravan.integration.directory.dto.ReadContextCode;
import com.garravan.integration.directory.dto.RestrictedIntegratedConfiguration750;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.mapper.CollectionMapper;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750CommonToRestrictedMapper;
import com.garravan.integration.directory.mapper.ObjectMapper;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpStatus;

@Slf4j
public class IntegratedConfiguration750ClientImpl extends AbstractClient implements IntegratedConfiguration750Client {

    /**
     * Used both as the SOAP endpoint for every operation and as the target of the HEAD probe in
     * isServiceAvailable, so both always address the same service.
     */
    private static final String SERVICE_PATH = "/IntegratedConfiguration750InService/IntegratedConfiguration750InImplBean";

    /**
     * Static and shared by all instances; the static initializer requires administrativeDataMapper
     * to be static as well.
     */
    private static final ObjectMapper<IntegratedConfiguration750, RestrictedIntegratedConfiguration750> elementMapper =
        new IntegratedConfiguration750CommonToRestrictedMapper(administrativeDataMapper);

    /**
     * Maps each IntegratedConfiguration750 in a list to the restricted type held by the
     * create/change payload.
     */
    private static final ObjectMapper<List<IntegratedConfiguration750>, List<RestrictedIntegratedConfiguration750>> collectionMapper =
        new CollectionMapper<>(elementMapper);

    /**
     * Each extractor is tied to one request/response pair; webServiceTemplateFactory is passed to
     * it on every call.
     */
    private WebServiceExtractor<JAXBElement<IntegratedConfigurationQueryIn>, IntegratedConfigurationQueryOut> queryExtractor;
    private WebServiceExtractor<JAXBElement<IntegratedConfigurationReadIn>, IntegratedConfiguration750ReadOut> readExtractor;
    private WebServiceExtractor<JAXBElement<IntegratedConfiguration750CreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor;
    private WebServiceTemplateFactory webServiceTemplateFactory;
    /**
     * Only isServiceAvailable reads this field and httpClientsFactory; the SOAP calls go through
     * webServiceTemplateFactory instead.
     */
    private TlsSocketStrategy tlsSocketStrategy;
    private HttpClientsFactory httpClientsFactory;

    public IntegratedConfiguration750ClientImpl() {

    }

    public IntegratedConfiguration750ClientImpl(
        WebServiceExtractor<JAXBElement<IntegratedConfigurationQueryIn>, IntegratedConfigurationQueryOut> queryExtractor,
        WebServiceExtractor<JAXBElement<IntegratedConfigurationReadIn>, IntegratedConfiguration750ReadOut> readExtractor,
        WebServiceExtractor<JAXBElement<IntegratedConfiguration750CreateChangeIn>, ConfigurationObjectModifyOut> saveChangeExtractor,
        WebServiceTemplateFactory webServiceTemplateFactory,
        TlsSocketStrategy tlsSocketStrategy,
        HttpClientsFactory httpClientsFactory
    ) {
        this.queryExtractor = queryExtractor;
        this.readExtractor = readExtractor;
        this.saveChangeExtractor = saveChangeExtractor;
        this.webServiceTemplateFactory = webServiceTemplateFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * A null messageHeaderID leaves the ID unset on the payload; otherwise it is set as the
     * filter, and the returned ID list is passed back unmapped.
     */
    @Override
    public List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID messageHeaderID) throws DirectoryOperationException {
        log.debug("#query: properties={}, messageHeaderID={}", properties, messageHeaderID);
        IntegratedConfigurationQueryIn requestPayload = objectFactory.createIntegratedConfigurationQueryIn();
        if (messageHeaderID != null)
            requestPayload.setIntegratedConfigurationID(messageHeaderID);
        JAXBElement<IntegratedConfigurationQueryIn> request = objectFactory.createIntegratedConfigurationQueryRequest(requestPayload);
        WebServiceRequest<JAXBElement<IntegratedConfigurationQueryIn>, IntegratedConfigurationQueryOut> requestBean =
            new WebServiceRequest<>(request, IntegratedConfigurationQueryOut.class, properties, SERVICE_PATH);
        IntegratedConfigurationQueryOut response = queryExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        return response.getIntegratedConfigurationID();
    }

    @Override
    public List<IntegratedConfiguration750> read(
        ConnectionProperties properties,
        List<MessageHeaderID> icoIds
    ) throws DirectoryOperationException {
        log.debug("#read: properties={}, icoIds={}", properties, icoIds);
        // This local ObjectFactory shadows the shared objectFactory for this method only; each
        // call builds the read payload from a fresh factory.
        ObjectFactory objectFactory = new ObjectFactory();
        IntegratedConfigurationReadIn readIn = objectFactory.createIntegratedConfigurationReadIn();
        readIn.getIntegratedConfigurationID().addAll(icoIds);
        // Read context is fixed to USER; an empty icoIds list still sends a request, just naming
        // no configuration.
        readIn.setReadContext(ReadContextCode.USER);
        JAXBElement<IntegratedConfigurationReadIn> request = objectFactory.createIntegratedConfigurationReadRequest(readIn);
        WebServiceRequest<JAXBElement<IntegratedConfigurationReadIn>, IntegratedConfiguration750ReadOut> requestBean =
            new WebServiceRequest<>(request, IntegratedConfiguration750ReadOut.class, properties, SERVICE_PATH);

        return readExtractor.requestRemoteService(webServiceTemplateFactory, requestBean).getIntegratedConfiguration();
    }

    /**
     * Builds one request for all given configurations under a single change list; changeListID is
     * dereferenced right away, so null throws NullPointerException before anything is sent.
     */
    @Override
    public ConfigurationObjectModifyOut saveOrUpdate(
        ConnectionProperties properties,
        List<IntegratedConfiguration750> integratedConfigurations,
        ChangeListID changeListID,
        boolean create) throws DirectoryOperationException {
        log.debug(
            "#saveOrUpdate: properties={}, integratedConfigurations={}, changeListID={}, create={}",
            properties,
            integratedConfigurations,
            changeListID,
            create
        );
        IntegratedConfiguration750CreateChangeIn saveRequest = objectFactory.createIntegratedConfiguration750CreateChangeIn();
        saveRequest.setChangeListID(changeListID.getChangeListID());
        // Entities are converted to their restricted form first, because the payload list holds
        // RestrictedIntegratedConfiguration750 rather than the input type.
        saveRequest.getIntegratedConfiguration().addAll(collectionMapper.mapForward(integratedConfigurations, null));
        // The payload is the same either way; only the wrapping element differs, create for true
        // and change for false.
        JAXBElement<IntegratedConfiguration750CreateChangeIn> request = create
            ? objectFactory.createIntegratedConfiguration750CreateRequest(saveRequest)
            : objectFactory.createIntegratedConfiguration750ChangeRequest(saveRequest);
        WebServiceRequest<JAXBElement<IntegratedConfiguration750CreateChangeIn>, ConfigurationObjectModifyOut> requestBean =
            new WebServiceRequest<>(request, ConfigurationObjectModifyOut.class, properties, SERVICE_PATH);
        ConfigurationObjectModifyOut response = saveChangeExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);
        // The log messages go to checkErrorsIfNeed with a text naming the submitted
        // configurations; here a literal \n separates the header from the list.
        checkErrorsIfNeed(
            response.getLogMessageCollection(),
            String.format("Error occurred while saving/changing integrated configurations: \n %s", integratedConfigurations)
        );
        return response;
    }

    /**
     * Returns false only when the HEAD request raises IOException or answers 404; any other
     * status, such as 200, 405 or 500, counts as available.
     */
    @Override
    public boolean isServiceAvailable(ConnectionProperties properties) {
        log.debug("#isServiceAvailable: properties={}", properties);
        // A new client is built for each check and closed in the finally block, so no connection
        // state carries over between calls.
        HttpClient httpClient = httpClientsFactory.createHttpClient(tlsSocketStrategy);
        // The base URL and SERVICE_PATH are joined with no separator, so a base that ends in "/"
        // yields "//" before the service path.
        HttpHead httpHead = new HttpHead(
            String.format("%s%s", properties.getURL(), SERVICE_PATH)
        );
        try {
            // any answer other than 404 means the service is deployed
            return httpClient.execute(
                httpHead,
                response -> response.getCode() != HttpStatus.SC_NOT_FOUND
            );
        } catch (IOException ex) {
            // An IOException is logged and reported as unavailable rather than propagated,
            // matching the method's lack of a throws clause.
            log.error("Error while trying to check if the service is available: ", ex);
            return false;
        } finally {
            // The client is closed only when it implements Closeable; this runs after the result
            // has been decided.
            if (httpClient instanceof Closeable) {
                try {
                    ((Closeable) httpClient).close();
                } catch (IOException closeEx) {
                    // A failure while closing is only logged as a warning; the result already
                    // computed is returned unchanged.
                    log.warn("Error while closing the HTTP client: ", closeEx);
                }
            }
        }
    }
}
