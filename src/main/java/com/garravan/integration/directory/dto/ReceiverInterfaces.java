/*
 * Groups, for one receiver, the rules that pick its receiver interfaces and a quality-of-service
 * token. The receiver and quality of service use plain accessors. The interface rules are added
 * through a list created on the first getReceiverInterfaceRule call, and JAXB writes all three in
 * propOrder sequence.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverInterfaces complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverInterfaces", propOrder = {
        "receiver",
        "receiverInterfaceRule",
        "qualityOfService"
})
public class ReceiverInterfaces implements Serializable {

    // Null when the element is absent.
    @XmlElement(name = "Receiver")
    protected CommunicationPartnerExtractor receiver;
    // Several rules may be listed. They are kept and written in list order.
    @XmlElement(name = "ReceiverInterfaceRule")
    protected List<IntegratedConfigurationReceiverInterfaceRule> receiverInterfaceRule;
    // A free token string rather than an enum, so any value is accepted. Whitespace is collapsed
    // on read, so " a  b " becomes "a b".
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "QualityOfService")
    @XmlSchemaType(name = "token")
    protected String qualityOfService;

    public CommunicationPartnerExtractor getReceiver() {
        return receiver;
    }

    public void setReceiver(CommunicationPartnerExtractor value) {
        this.receiver = value;
    }

    /**
     * Returns the live list of receiverInterfaceRule entries, created on first use; there is no setter.
     */
    public List<IntegratedConfigurationReceiverInterfaceRule> getReceiverInterfaceRule() {
        if (receiverInterfaceRule == null) {
            receiverInterfaceRule = new ArrayList<>();
        }
        return this.receiverInterfaceRule;
    }

    public String getQualityOfService() {
        return qualityOfService;
    }

    public void setQualityOfService(String value) {
        this.qualityOfService = value;
    }

}
