/*
 * Root element StandardMessageFault holding one required standard child with the fault data. The
 * empty type name makes its type anonymous, and as a root element JAXB can unmarshal it directly
 * without a JAXBElement wrapper.
 */
package com.garravan.irt.service.supporttool.integration.pi.global;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "",
    propOrder = {
        "standard"
    }
)
@XmlRootElement(name = "StandardMessageFault")
public class StandardMessageFaultElement {

    @XmlElement(required = true)
    protected ExchangeFaultDataType standard;

    public ExchangeFaultDataType getStandard() {
        return standard;
    }

    public void setStandard(ExchangeFaultDataType value) {
        standard = value;
    }

}
