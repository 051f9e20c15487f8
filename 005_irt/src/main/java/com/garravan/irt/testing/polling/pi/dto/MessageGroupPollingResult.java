/*
 * Holds the result of polling for a message group: the root message ID, the root entry once found,
 * and the request used for polling. Its fields have getters only, so they are fixed at
 * construction.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class MessageGroupPollingResult implements Serializable {

    private String rootMessageId;
    private AdapterFrameworkIrtData rootMessage;
    private MessageEntryPollingRequest messageEntryPollingRequest;

    /**
     * Leaves rootMessage null; among the shown constructors only the all-args one sets it.
     */
    public MessageGroupPollingResult(String rootMessageId, MessageEntryPollingRequest messageEntryPollingRequest) {
        this.rootMessageId = rootMessageId;
        this.messageEntryPollingRequest = messageEntryPollingRequest;
    }
}
