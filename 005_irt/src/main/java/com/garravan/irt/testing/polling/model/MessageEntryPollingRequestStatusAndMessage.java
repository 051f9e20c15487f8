/*
 * Pairs a MessageEntryPollingRequestStatus with a free-text message so both can be passed or
 * returned as one value.
 */
package com.garravan.irt.testing.polling.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@Setter
@ToString
public class MessageEntryPollingRequestStatusAndMessage {

    private MessageEntryPollingRequestStatus messageEntryPollingRequestStatus;
    private String message;
}
