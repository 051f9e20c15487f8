/*
 * Holds the settings for synchronizing one tracked object type: the type, the agent, a flag
 * forcing payload-dependent initialization for objects that were not updated, and a set of related
 * types. createForType picks the concrete class from the type: file and CTS child transport types
 * get one subclass, four compound ESR types get another, and every other type gets this base
 * class. validateObjectType checks the object type against the related types; nothing shown here
 * fills that set, so on a plain base instance it throws unless a caller adds the type first.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.dto.ProCompoundEsrObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.dto.ProFileOrCtsChildTransportTypeSynchronizationContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ObjectTypeSynchronizationContext {

    protected Set<TrackedObjectType> relatedTypes;

    protected TrackedObjectType objectType;

    protected Agent agent;

    protected boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;

    /**
     * The child-objects flag is passed on only in the compound ESR branch; the other two branches
     * drop it.
     */
    public static ObjectTypeSynchronizationContext createForType(
        TrackedObjectType trackedObjectType,
        Agent agent,
        boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects,
        boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects
    ) {
        switch (trackedObjectType) {
            case ID_FILE_TRANSPORT:
            case ESR_FILE_TRANSPORT:
            case ID_CTS_CHILD_TRANSPORT:
            case ESR_CTS_CHILD_TRANSPORT:
                return new ProFileOrCtsChildTransportTypeSynchronizationContext(
                    trackedObjectType,
                    agent,
                    forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects
                );
            case EXTERNAL_DEFINITION:
            case SERVICE_INTERFACE:
            case IMPORTED_ARCHIVE:
            case FUNCTION_MODULE:
                return new ProCompoundEsrObjectTypeSynchronizationContext(
                    trackedObjectType,
                    agent,
                    forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects,
                    forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects
                );
            default:
                return new ObjectTypeSynchronizationContext(
                    trackedObjectType,
                    agent,
                    forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects
                );
        }
    }

    public ObjectTypeSynchronizationContext(
        TrackedObjectType objectType,
        Agent agent,
        boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects
    ) {
        this.objectType = objectType;
        this.agent = agent;
        this.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects = forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;
    }

    /**
     * The cast is unchecked and clazz serves only to infer T, so a wrong class fails with
     * ClassCastException where the result is used, not inside this method.
     */
    public <T extends ObjectTypeSynchronizationContext> T as(Class<T> clazz) {
        return (T) this;
    }

    /**
     * The set is created lazily on first access, so the getter never returns null; LinkedHashSet
     * keeps insertion order for the error message below.
     */
    public Set<TrackedObjectType> getRelatedTypes() {
        if (relatedTypes == null) {
            relatedTypes = new LinkedHashSet<>();
        }
        return relatedTypes;
    }
    
    /**
     * For example, with objectType SERVICE_INTERFACE and related types [FUNCTION_MODULE], the
     * check fails and the message names the runtime class, the type and the set.
     */
    public void validateObjectType() {
        if (!getRelatedTypes().contains(objectType)) {
            throw new IllegalArgumentException(String.format("Couldn't create %s instance. Object type %s is not in the list of related types %s",
                this.getClass().getSimpleName(), objectType, getRelatedTypes()));
        }
    }
}
