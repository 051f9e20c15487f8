/*
 * Tracks the progress of a create-or-add shared resource run: AbstractProgressResult takes the
 * request and organization IDs, and this subclass adds the current Stage, the originating request
 * and an iFlow ID.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateOrAddSharedResourceToIFlowResult extends AbstractProgressResult {

    private Stage stage;
    private CreateOrAddSharedResourceToIFlowRequest initialRequest;
    private String iFlowId;

    /**
     * Stage lists working steps and outcome states; the stage field stays null until a setter
     * assigns one.
     */
    public enum Stage {
        PREPARING_DATA_FOR_INITIAL_SYNCHRONIZATION,
        INITIAL_SYNCHRONIZATION,
        CREATING_RESOURCE,
        POST_SYNCHRONIZATION,
        LINKING_OBJECTS,
        SHARED_RESOURCE_IS_CREATED_SUCCESSFULLY,
        CREATION_OF_SHARED_RESOURCE_FAILED,
        SHARED_RESOURCE_IS_LINKED_SUCCESSFULLY,
        APPENDING_OF_SHARED_RESOURCE_FAILED
    }

    public CreateOrAddSharedResourceToIFlowResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

}
