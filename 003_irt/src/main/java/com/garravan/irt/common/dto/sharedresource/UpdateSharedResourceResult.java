/*
 * Progress record for a shared-resource update, shaped like the create-or-add result: the base
 * class holds the request and organization IDs, and this subclass adds the current Stage and the
 * original request.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UpdateSharedResourceResult extends AbstractProgressResult {

    private Stage stage;
    private UpdateSharedResourceRequest initialRequest;

    public enum Stage {
        PREPARING_DATA_FOR_INITIAL_SYNCHRONIZATION,
        INITIAL_SYNCHRONIZATION,
        UPDATING_RESOURCE,
        POST_SYNCHRONIZATION,
        RESOURCE_IS_UPDATED_SUCCESSFULLY,
        UPDATING_RESOURCE_FAILED
    }

    /**
     * Both IDs go straight to AbstractProgressResult; stage and initialRequest are left null.
     */
    public UpdateSharedResourceResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

}
