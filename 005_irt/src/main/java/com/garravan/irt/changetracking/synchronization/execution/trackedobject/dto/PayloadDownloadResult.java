package com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto;

import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PayloadDownloadResult {

    private String rawPayload;

    private long downloadTime;

    private long payloadSize;

    // Size is computed from the UTF-8 bytes of the raw payload, not taken from the field
    public long getPayloadSize() {
        // Null, empty and whitespace-only payloads count as 0. Otherwise bytes are counted, not
        // characters: "héllo" gives 6, not 5.
        if (StringUtils.isBlank(rawPayload))
            return 0;
        return ArrayUtils.getLength(rawPayload.getBytes(StandardCharsets.UTF_8));
    }
}
