/*
 * JAXB binding of a fault body: a required text, an optional URL and a repeatable list of detail
 * entries. They are marshalled in that order from the fields.
 */
package com.garravan.irt.service.supporttool.integration.pi.global;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "ExchangeFaultData",
    propOrder = {
        "faultText",
        "faultUrl",
        "faultDetail"
    }
)
public class ExchangeFaultDataType {

    @XmlElement(required = true)
    protected String faultText;
    // Has no XmlElement, so the element name defaults to the field name and the element may be
    // absent.
    protected String faultUrl;
    protected List<ExchangeLogDataType> faultDetail;

    public ExchangeFaultDataType() {
    }

    public String getFaultText() {
        return faultText;
    }

    public void setFaultText(String value) {
        faultText = value;
    }

    public String getFaultUrl() {
        return faultUrl;
    }

    public void setFaultUrl(String value) {
        faultUrl = value;
    }

    // Created on first access so callers get an empty list instead of null; with no setter, items
    // are added to the returned list directly.
    public List<ExchangeLogDataType> getFaultDetail() {
        if (faultDetail == null) {
            faultDetail = new ArrayList<>();
        }
        return faultDetail;
    }
}
