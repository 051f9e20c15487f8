/*
 * Built once through the builder. The URL and the response are final, while the processing log id
 * has a setter, so it can be filled in after the result exists.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.http.ResponseEntity;

/**
 * What a message sent to CPI returned: the called URL, the message processing log id and the
 * HTTP response.
 */
@Getter
@Builder
@ToString
public class MessageSendingResult {

    private final String url;
    @Setter
    private String messageProcessingLogId;
    private final ResponseEntity<String> responseEntity;
}
