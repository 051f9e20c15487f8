/*
 * Holds the send requests, each naming an integration object, a system ID and a folder path for
 * payloads.
 */
package com.garravan.irt.testing.pimessagesender.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SendMessagesParsedRequest {

    private List<Item> items;

    @Data
    @AllArgsConstructor
    public static class Item {
        private String integrationObjectName;
        private String systemId;
        private String payloadsFolderPath;
    }
}
