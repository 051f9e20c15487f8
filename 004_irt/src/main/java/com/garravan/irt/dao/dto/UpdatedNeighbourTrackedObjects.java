/*
 * Reports the outcome of updating a tracked object's neighbours: either the next and previous
 * neighbours or a flag that none exist.
 */
package com.garravan.irt.dao.dto;

import com.garravan.irt.common.model.TrackedObject;

import lombok.Getter;

public class UpdatedNeighbourTrackedObjects {

    @Getter
    private TrackedObject nextNeighbour;

    @Getter
    private TrackedObject previousNeighbour;

    private boolean hasNoNeighbours;

    /**
     * A null argument leaves that neighbour null, and hasNoNeighbours stays false for objects
     * built here.
     */
    public UpdatedNeighbourTrackedObjects(TrackedObject nextNeighbour, TrackedObject previousNeighbour) {
        if (nextNeighbour != null) {
            this.nextNeighbour = nextNeighbour;
        }
        if (previousNeighbour != null) {
            this.previousNeighbour = previousNeighbour;
        }
    }

    public UpdatedNeighbourTrackedObjects(boolean hasNoNeighbours) {
        this.hasNoNeighbours = hasNoNeighbours;
    }

    /**
     * Uses the get prefix, whereas Lombok would name this isHasNoNeighbours for a boolean field.
     */
    public boolean getHasNoNeighbours() {
        return hasNoNeighbours;
    }
}
