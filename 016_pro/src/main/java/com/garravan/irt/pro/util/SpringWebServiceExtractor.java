/*
 * Sends one SOAP request for a WebServiceRequest: it gets a template for the request's
 * ConnectionProperties from the given factory and builds the endpoint URL from protocol, host,
 * port and service path. It then marshals the payload and returns the response, unwrapping a
 * JAXBElement to its value. Once a template is obtained, it is always passed to
 * WebServiceHelper.shutdownConnection.
 */
package com.garravan.irt.pro.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.util.WebServiceExtractor;
import com.garravan.integration.directory.util.WebServiceRequest;
import com.garravan.integration.directory.util.WebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import org.springframework.ws.client.core.WebServiceTemplate;

public class SpringWebServiceExtractor<REQ, RES> extends WebServiceExtractor<REQ, RES> {

    public RES requestRemoteService(WebServiceTemplateFactory delegatingFactory, WebServiceRequest<REQ, RES> requestBean) {
        WebServiceTemplate webServiceTemplate = null;
        try {

            ConnectionProperties properties = requestBean.getProperties();
            // The factory must return a WebServiceTemplate, such as the one from
            // BasicAuthWebServiceTemplateFactory. If getTemplate throws, the variable stays null
            // and the finally block skips shutdown.
            webServiceTemplate = (WebServiceTemplate) delegatingFactory.getTemplate(properties);

            StringBuilder urlBuilder = new StringBuilder("");
            if (properties.getProtocol().toUpperCase().equals("HTTPS")) {
                urlBuilder.append("https://");
            } else {
                urlBuilder.append("http://");
            }
            urlBuilder.append(properties.getHost());
            urlBuilder.append(":");
            urlBuilder.append(properties.getPort());
            urlBuilder.append(requestBean.getServicePath());

            String url = urlBuilder.toString();
            Object response = webServiceTemplate.marshalSendAndReceive(url, requestBean.getRequestPayload());
            // The cast to RES is unchecked, so a response of another type surfaces as a
            // ClassCastException only where the caller uses it.
            if (response instanceof JAXBElement) {
                return (RES) ((JAXBElement) response).getValue();
            } else {
                return (RES) response;
            }

        } finally {
            if (webServiceTemplate != null) {
                WebServiceHelper.shutdownConnection(webServiceTemplate);
            }
        }
    }
}
