/*
 * JAXB-bound request body of the activate operation. The fields map to XML elements in propOrder
 * order: the list becomes one repeated RecordingRequest element per entry, and webApplicationId is
 * written under its field name.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request to start recording: the objects to record and the id of the IRT web application that
 * collects the recorded messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivateRecordingIn", propOrder = {
    "recordingRequest",
    "webApplicationId"
})
public class ActivateRecordingIn {

    @XmlElement(name = "RecordingRequest")
    protected List<RecordingRequest> recordingRequest;

    @Getter
    @Setter
    protected String webApplicationId;

    // Creates the list on first access, so it never returns null; callers add entries to the
    // returned live list, because there is no setter for it.
    public List<RecordingRequest> getRecordingRequest() {
        if (recordingRequest == null) {
            recordingRequest = new ArrayList<>();
        }
        return recordingRequest;
    }
}
