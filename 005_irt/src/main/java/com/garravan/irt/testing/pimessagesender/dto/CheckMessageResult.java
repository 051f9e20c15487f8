/*
 * Result of checking a sent message: the shared message fields plus a list of
 * AdapterFrameworkIrtData entries.
 */
package com.garravan.irt.testing.pimessagesender.dto;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
public class CheckMessageResult extends MessageSenderAbstractDto {

    private List<AdapterFrameworkIrtData> adapterFrameworkIrtDataList;

    public CheckMessageResult(String integrationObjectName, String systemId, String messageId, String timeSent, Integer statusCode) {
        super(integrationObjectName, systemId, messageId, timeSent, statusCode);
    }

    /**
     * Lazily creates an empty list, so callers never get null and can add to it directly; a null
     * set through the setter is replaced on the next call.
     */
    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtDataList() {
        if (adapterFrameworkIrtDataList == null) {
            adapterFrameworkIrtDataList = new ArrayList<>();
        }
        return adapterFrameworkIrtDataList;
    }
}
