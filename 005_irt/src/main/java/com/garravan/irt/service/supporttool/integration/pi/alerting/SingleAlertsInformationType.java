/*
 * JAXB binding of one alert entry, with Lombok accessors and toString, made Serializable. Six
 * required elements map straight to fields in the propOrder sequence. The two id strings pass
 * through a whitespace-collapsing adapter, and the two counters are BigInteger so any integer size
 * in the XML fits.
 */
package com.garravan.irt.service.supporttool.integration.pi.alerting;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "SingleAlertsInformation",
    propOrder = {
        "alertPayload",
        "alertRuleID",
        "componentID",
        "integrationFlowID",
        "alertsDeleted",
        "errorLabelID"
    }
)
@Getter
@Setter
@ToString
public class SingleAlertsInformationType implements Serializable {

    @XmlElement(name = "AlertPayload", required = true)
    protected String alertPayload;
    // CollapsedStringAdapter trims leading and trailing whitespace and turns inner runs into
    // single spaces on unmarshalling, so an id such as "  RULE   1 " becomes "RULE 1".
    @XmlElement(name = "AlertRuleID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String alertRuleID;
    @XmlElement(name = "ComponentID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String componentID;
    @XmlElement(name = "IntegrationFlowID", required = true)
    protected String integrationFlowID;
    // BigInteger holds whatever integer size the XML carries without overflow.
    @XmlElement(name = "AlertsDeleted", required = true)
    protected BigInteger alertsDeleted;
    @XmlElement(name = "ErrorLabelID", required = true)
    protected BigInteger errorLabelID;

}
