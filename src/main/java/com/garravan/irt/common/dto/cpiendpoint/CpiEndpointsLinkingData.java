/*
 * Holds the objects linked to one tracked object, each paired with the CPI endpoint that links it.
 * Both lists start empty, never null.
 */
package com.garravan.irt.common.dto.cpiendpoint;

import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Objects linked to one object through CPI endpoints: the sources call it, the targets are called
 * by it. Each comes with the endpoint that links it.
 */
@Getter
@Setter
@ToString
public class CpiEndpointsLinkingData {

    private List<TrackedObjectWithCpiEndpoint> sourceTrackedObjects = new ArrayList<>();
    private List<TrackedObjectWithCpiEndpoint> targetTrackedObjects = new ArrayList<>();

    /**
     * Pairs one linked object with its endpoint. The no-argument constructor lets it be built
     * empty and filled through setters.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TrackedObjectWithCpiEndpoint {

        private TrackedObject trackedObject;
        private CpiEndpoint cpiEndpoint;
    }
}
