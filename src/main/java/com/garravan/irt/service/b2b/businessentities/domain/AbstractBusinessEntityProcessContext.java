/*
 * Keeps the request that started a business entity process next to the ids that the process has
 * handled so far. The progress-tracking base is built from the process id and the request's
 * organization id, and the execution service appends ids to the list while it runs.
 */
package com.garravan.irt.service.b2b.businessentities.domain;

import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.service.b2b.businessentities.api.AbstractBusinessEntityRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Progress and result of one business entity process.
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class AbstractBusinessEntityProcessContext extends AbstractProgressResult {

    private final AbstractBusinessEntityRequest request;
    /**
     * TPM object ids created or deleted by the process.
     */
    private final List<String> processedBusinessEntityIds = new ArrayList<>();

    protected AbstractBusinessEntityProcessContext(String processId, AbstractBusinessEntityRequest request) {
        // The organization id is read from the request before any field is set, so a null request
        // fails here with a NullPointerException.
        super(processId, request.getOrganizationId());
        this.request = request;
    }
}
