/*
 * Holds a list of items to check, each Item carrying only the five fields shared by the message
 * DTOs.
 */
package com.garravan.irt.testing.pimessagesender.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class CheckMessagesParsedRequest {

    private List<Item> items;

    /**
     * Because callSuper is true, two items are equal only when all inherited fields match.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Item extends MessageSenderAbstractDto {

        public Item(String integrationObjectName, String systemId, String messageId, String timeSent, Integer statusCode) {
            super(integrationObjectName, systemId, messageId, timeSent, statusCode);
        }
    }
}
