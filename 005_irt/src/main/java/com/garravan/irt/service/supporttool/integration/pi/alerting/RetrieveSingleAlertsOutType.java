/*
 * JAXB binding of the reply: zero or more Alert elements followed by a required StatusDetails
 * text. Fields are read directly, in propOrder order.
 */
package com.garravan.irt.service.supporttool.integration.pi.alerting;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "RetrieveSingleAlertsOut",
    propOrder = {
        "alert",
        "statusDetails"
    }
)
public class RetrieveSingleAlertsOutType {

    @XmlElement(name = "Alert")
    protected List<SingleAlertsInformationType> alert;
    @XmlElement(name = "StatusDetails", required = true)
    protected String statusDetails;

    // Creates the list on first access so callers never see null; there is no setter, so JAXB and
    // callers add items through this live list.
    public List<SingleAlertsInformationType> getAlert() {
        if (alert == null) {
            alert = new ArrayList<>();
        }
        return alert;
    }

    public String getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(String value) {
        statusDetails = value;
    }

}
