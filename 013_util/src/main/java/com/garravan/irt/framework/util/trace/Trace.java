/*
 * Immutable error trace record. The four-argument constructor stamps the current time as creation
 * date, and the annotated accessor keeps organizationId out of JSON output.
 */
package com.garravan.irt.framework.util.trace;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public record Trace(String traceId, @JsonIgnore String organizationId, Date creationDate, String message, String stackTrace) {

    public Trace(String traceId, String organizationId, String message, String stackTrace) {
        this(traceId, organizationId, new Date(), message, stackTrace);
    }

    @JsonIgnore
    public String organizationId() {
        return organizationId;
    }
}
