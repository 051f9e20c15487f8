/*
 * JAXB-bound request body of the delete operation, holding one RecordingRequestId element per id.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Request to stop recording: the ids of the recording entries to delete.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteRecordingEntriesIn", propOrder = {
    "recordingRequestId"
})
public class DeleteRecordingEntriesIn {

    @XmlElement(name = "RecordingRequestId")
    protected List<String> recordingRequestId;

    // Creates the list lazily and returns the live list, never null; callers fill it in place,
    // because there is no setter.
    public List<String> getRecordingRequestId() {
        if (recordingRequestId == null) {
            recordingRequestId = new ArrayList<>();
        }
        return recordingRequestId;
    }
}
