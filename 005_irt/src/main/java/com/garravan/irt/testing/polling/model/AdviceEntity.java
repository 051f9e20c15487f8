/*
 * A piece of advice text, optionally with separate opening sentences for the integration object
 * level and the message entry level.
 */
package com.garravan.irt.testing.polling.model;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AdviceEntity {

    /**
     * A fresh random UUID is given to each instance, so two pieces of advice with the same text
     * still have different ids.
     */
    private String id = UUID.randomUUID().toString();
    private String message;
    private String firstSentenceForIntegrationObjectPollingRequest;
    private String firstSentenceForMessageEntryPollingRequest;

    public AdviceEntity(String message) {
        this.message = message;
    }

    public AdviceEntity(String firstSentenceForIntegrationObjectPollingRequest, String firstSentenceForMessageEntryPollingRequest, String message) {
        this.message = message;
        this.firstSentenceForIntegrationObjectPollingRequest = firstSentenceForIntegrationObjectPollingRequest;
        this.firstSentenceForMessageEntryPollingRequest = firstSentenceForMessageEntryPollingRequest;
    }
}
