/*
 * JAXB-bound request body for the single-alert retrieval call: with field access, the two fields
 * map directly to the elements ConsumerID and MaxAlerts, written in that order.
 */
package com.garravan.irt.service.supporttool.integration.pi.alerting;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * Request of RetrieveSingleAlerts (AlertRetrieveAPI): the alert consumer whose alerts are fetched
 * and the maximum number of alerts returned.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "RetrieveSingleAlertsIn",
    propOrder = {
        "consumerID",
        "maxAlerts"
    }
)
public class RetrieveSingleAlertsInType {

    // The schema marks this element as required, but the setter accepts null and nothing here
    // checks it.
    @XmlElement(name = "ConsumerID", required = true)
    protected String consumerID;
    // Optional and unbounded in size; when the field is left null, the element is left out of the
    // XML.
    @XmlElement(name = "MaxAlerts")
    protected BigInteger maxAlerts;

    public String getConsumerID() {
        return consumerID;
    }

    public void setConsumerID(String value) {
        consumerID = value;
    }

    public BigInteger getMaxAlerts() {
        return maxAlerts;
    }

    public void setMaxAlerts(BigInteger value) {
        maxAlerts = value;
    }
}
