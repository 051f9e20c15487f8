/*
 * JAXB registry that creates empty instances of the three fault classes in this package; unlike
 * the alerting factory, it declares no element wrappers.
 */
package com.garravan.irt.service.supporttool.integration.pi.global;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public StandardMessageFaultElement createStandardMessageFaultElement() {
        return new StandardMessageFaultElement();
    }

    public ExchangeFaultDataType createExchangeFaultDataType() {
        return new ExchangeFaultDataType();
    }

    public ExchangeLogDataType createExchangeLogDataType() {
        return new ExchangeLogDataType();
    }
}
