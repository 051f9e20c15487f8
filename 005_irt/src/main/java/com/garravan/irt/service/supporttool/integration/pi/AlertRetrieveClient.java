/*
 * Fetches alerts for one consumer over SOAP. It builds a request carrying the consumer id and a
 * cap of 10000 alerts, wraps it as a namespaced element, and sends it through
 * SpringWebServiceExtractor using the injected template factory, the caller's connection
 * properties and a fixed service path. It then returns the alert list from the reply. Apart from
 * the injected factory, the only field is a JAXB object factory used to build request objects.
 */
package com.garravan.irt.service.supporttool.integration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;
import com.garravan.irt.service.supporttool.integration.pi.alerting.ObjectFactory;
import com.garravan.irt.service.supporttool.integration.pi.alerting.RetrieveSingleAlertsInType;
import com.garravan.irt.service.supporttool.integration.pi.alerting.RetrieveSingleAlertsOutType;
import com.garravan.irt.service.supporttool.integration.pi.alerting.SingleAlertsInformationType;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public class AlertRetrieveClient {
    /**
     * Fixed service path that goes into every request next to the caller's connection properties.
     */
    private static final String DEFAULT_SERVICE = "/AlertRetrieveAPI_Service/AlertRetrieveAPIImplBean";

    private final ObjectFactory objectFactory = new ObjectFactory();

    private final BasicAuthWebServiceTemplateFactory webServiceTemplateFactory;

    public List<SingleAlertsInformationType> getAlerts(ConnectionProperties properties, String consumerName) {
        log.debug("#getAlerts(ConnectionProperties properties, String consumer): {}", consumerName);

        RetrieveSingleAlertsInType retrieveSingleAlertsInType = objectFactory.createRetrieveSingleAlertsInType();
        retrieveSingleAlertsInType.setConsumerID(consumerName);
        // Caps the reply at 10000 alerts for this consumer in a single call.
        retrieveSingleAlertsInType.setMaxAlerts(BigInteger.valueOf(10000));

        // The factory wraps the request in a JAXBElement named RetrieveSingleAlertsRequest in the
        // alerting namespace, which supplies the element name used when marshalling the body.
        WebServiceRequest<JAXBElement<RetrieveSingleAlertsInType>, RetrieveSingleAlertsOutType> requestBean =
            new WebServiceRequest<>(
                objectFactory.createRetrieveSingleAlertsRequest(retrieveSingleAlertsInType),
                RetrieveSingleAlertsOutType.class,
                properties,
                DEFAULT_SERVICE
            );

        SpringWebServiceExtractor<JAXBElement<RetrieveSingleAlertsInType>, RetrieveSingleAlertsOutType> springWebServiceExtractor = new SpringWebServiceExtractor<>();
        RetrieveSingleAlertsOutType response = springWebServiceExtractor.requestRemoteService(webServiceTemplateFactory, requestBean);

        // getAlert never returns null: a reply without Alert elements yields an empty list, and
        // the caller may modify it.
        return response.getAlert();
    }
}
