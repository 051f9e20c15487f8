/*
 * Static factory that wires a JAXB marshaller and a SAAJ message factory into a
 * BasicAuthWebServiceTemplateFactory. Both are initialised eagerly, so any setup error surfaces
 * here as one IllegalStateException that names the packages.
 */
package com.garravan.irt.pro.util;

import com.garravan.integration.common.factory.HttpClientsFactory;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;

/**
 * Builds the basic-auth SOAP template factory of a PI/PO web service client: SOAP 1.1 messages
 * and a JAXB marshaller bound to the client's own generated packages.
 */
public final class ProWebServiceTemplateFactories {

    /**
     * No instances; only the static create method is used.
     */
    private ProWebServiceTemplateFactories() {
    }

    public static BasicAuthWebServiceTemplateFactory create(
        HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy,
        String... packagesToScan
    ) {
        try {
            Jaxb2Marshaller jaxb2Marshaller = new Jaxb2Marshaller();
            jaxb2Marshaller.setPackagesToScan(packagesToScan);
            // afterPropertiesSet is called by hand because these objects are built here rather
            // than by the container; it builds the JAXB context from the scanned packages, so a
            // bad package fails now rather than on the first SOAP call.
            jaxb2Marshaller.afterPropertiesSet();

            SaajSoapMessageFactory messageFactory = new SaajSoapMessageFactory();
            // Initialised by hand for the same reason as the marshaller, which creates its
            // underlying SAAJ message factory.
            messageFactory.afterPropertiesSet();

            return new BasicAuthWebServiceTemplateFactory(messageFactory, jaxb2Marshaller, tlsSocketStrategy, httpClientsFactory, false);
        } catch (Exception ex) {
            // Checked exceptions from either initialisation are wrapped in an unchecked one; the
            // message joins the packages with commas, e.g. "a.b, c.d".
            throw new IllegalStateException("Couldn't initialize SOAP marshalling for packages " + String.join(", ", packagesToScan), ex);
        }
    }
}
