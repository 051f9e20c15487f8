/*
 * JAXB-bound entry of an activate request; Lombok generates the accessors and toString, and the
 * fields become hash, messageCount and recordingRequestId elements in that order.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One object to record on the agent component: the hash that identifies the object's messages,
 * how many messages to record and the IRT recording request they belong to.
 */
@Getter
@Setter
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingRequest", propOrder = {
    "hash",
    "messageCount",
    "recordingRequestId"
})
public class RecordingRequest implements Serializable {

    protected String hash;
    // A boxed Integer, so a count that is never set stays null rather than zero.
    protected Integer messageCount;
    protected String recordingRequestId;
}
