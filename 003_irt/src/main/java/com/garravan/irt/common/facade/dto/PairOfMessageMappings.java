/*
 * Holds one old and one new message mapping with their payloads. Either side may be null when a
 * mapping exists on only one side.
 */
package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class PairOfMessageMappings {

    private TrackedObject oldMessageMapping;

    private byte[] oldMessageMappingPayload;

    private TrackedObject newMessageMapping;

    private byte[] newMessageMappingPayload;

    /**
     * Prefers the old mapping's name and falls back to the new one. It returns empty only when
     * both sides are null. If the chosen mapping's name is null, Optional.of throws
     * NullPointerException.
     */
    public Optional<String> getOldOrNewObjectName() {
        if (oldMessageMapping == null && newMessageMapping == null) {
            return Optional.empty();
        }
        if (oldMessageMapping != null) {
            return Optional.of(oldMessageMapping.getName());
        }
        return Optional.of(newMessageMapping.getName());
    }
}
