/*
 * Builds the synchronization context for compound ESR object types, adding a flag that forces
 * child objects to be processed even when the parent did not change. The constructor passes type,
 * agent and the payload flag to the superclass, sets them again on the inherited fields, stores
 * the child flag, registers parent types as related and validates last.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.dto;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProCompoundEsrObjectTypeSynchronizationContext extends ObjectTypeSynchronizationContext {

    protected boolean forciblyProcessChildObjectsForNotUpdatedObjects;

    public ProCompoundEsrObjectTypeSynchronizationContext(TrackedObjectType objectType,
                                                          Agent agent,
                                                          boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects,
                                                          boolean forciblyProcessChildObjectsForNotUpdatedObjects) {
        super(objectType, agent, forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects);
        this.objectType = objectType;
        this.agent = agent;
        this.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects = forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;
        this.forciblyProcessChildObjectsForNotUpdatedObjects = forciblyProcessChildObjectsForNotUpdatedObjects;
        // Only the keys of the parent-to-child map are added, so a type that appears there only as
        // a child is not made related by this step.
        getRelatedTypes().addAll(TrackedObjectType.getParentTypeToChildTypeMap().keySet());
        // Runs after every field and the related types are set, so the validation sees the
        // finished context.
        validateObjectType();
    }
}
