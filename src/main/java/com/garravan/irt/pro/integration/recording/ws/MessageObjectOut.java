/*
 * JAXB-bound reply of both recording operations; Lombok generates the accessors and toString, and
 * the two fields become elements in the given order.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Reply of the recording service: "SUCCESS" or an error code, and a message.
 */
@Getter
@Setter
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageObjectOut", propOrder = {
    "responseCode",
    "responseMessage"
})
public class MessageObjectOut {

    protected String responseCode;
    protected String responseMessage;
}
