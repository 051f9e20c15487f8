/*
 * Mutable per-object record of a transport process, created with the source object and the object
 * on the previous system and then filled by executors and validators with status, messages, skip
 * causes and the written object. Jackson leaves out the two tracked objects, and toString omits
 * them too, so serialized results and logs hold only the outcome and not the full objects.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.TrackedObject;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Progress and outcome of one object in a transport process.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = {"sourceTrackedObject", "prevTrackedObject"})
public class ObjectTransportContext implements Serializable {

    private String transportItemId;

    // Every context starts as IN_PROGRESS; executors move it to a final status.
    private TransportProcessStatus status = TransportProcessStatus.IN_PROGRESS;

    private String errorMessage;

    private String warningMessage;

    // Left null until first read; use getCausesOfSkipped to get a usable set.
    private Set<CauseOfSkipped> causesOfSkipped;

    @JsonIgnore
    private TrackedObject sourceTrackedObject;

    @JsonIgnore
    private TrackedObject prevTrackedObject;

    private TransportedObject transportedObject;

    private String b2bAuxiliaryTrackedObjectIdUsedForReplacement;

    // The only constructor besides the no-args one; the transport item id has to be set
    // separately.
    public ObjectTransportContext(TrackedObject sourceTrackedObject, TrackedObject prevTrackedObject) {
        this.sourceTrackedObject = sourceTrackedObject;
        this.prevTrackedObject = prevTrackedObject;
    }

    // Created on first access, so callers can add to the result directly; LinkedHashSet keeps the
    // order causes were added and drops duplicates.
    public Set<CauseOfSkipped> getCausesOfSkipped() {
        if (causesOfSkipped == null) {
            causesOfSkipped = new LinkedHashSet<>();
        }
        return causesOfSkipped;
    }

    /**
     * Messages are kept one per line, in the order they were appended.
     */
    public void appendToErrorMessage(String message) {
        // Example: with errorMessage null, appending "a" gives "a", then appending "b" gives
        // "a\nb"; isEmpty treats null and an empty string alike. setErrorMessage, by contrast,
        // replaces the whole text.
        errorMessage = StringUtils.isEmpty(errorMessage) ? message : errorMessage + "\n" + message;
    }

    public void appendToWarningMessage(String message) {
        // Same one-per-line rule as appendToErrorMessage.
        warningMessage = StringUtils.isEmpty(warningMessage) ? message : warningMessage + "\n" + message;
    }

    public String getSourceAgentId() {
        // Null-safe: without a source object the agent id is null.
        return sourceTrackedObject != null ? sourceTrackedObject.getAgentId() : null;
    }

    public String getSourceTrackedObjectName() {
        return sourceTrackedObject != null ? sourceTrackedObject.getName() : null;
    }

    /**
     * The displayed name when the object has one, otherwise its name.
     */
    public String getSourceTrackedObjectDisplayedName() {
        // Without a source object the name of the transported object is used, so a context can
        // still be named after the source was released.
        if (sourceTrackedObject == null) {
            return transportedObject != null ? transportedObject.getName() : null;
        }
        // Blank counts as missing: a display name of only spaces falls back to the name.
        return StringUtils.defaultIfBlank(sourceTrackedObject.getDisplayedName(), sourceTrackedObject.getName());
    }
}
