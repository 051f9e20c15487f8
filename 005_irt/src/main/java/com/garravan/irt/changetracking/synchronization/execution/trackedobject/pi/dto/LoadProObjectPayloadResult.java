/*
 * Base result of a payload download, holding the raw bytes, their size and the download time, plus
 * a helper that returns the same object typed as a subclass.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LoadProObjectPayloadResult {

    protected byte[] payload;

    protected long payloadSize;

    protected long downloadTime;

    @SuppressWarnings("unchecked")
    public <T extends LoadProObjectPayloadResult> T as(Class<T> subclass) {
        return (T) this;
    }
}
