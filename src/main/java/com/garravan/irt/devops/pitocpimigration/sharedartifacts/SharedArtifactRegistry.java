/*
 * Lookup of existing artifacts by type and then by name. Each successful lookup is recorded as a
 * Match that pairs the artifact with the PI object it stands in for. Callers ask
 * matchWithSharedArtifact before converting a PI object, and afterwards read matches to report the
 * replacements.
 */
package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * CPI artifacts that already exist and replace what the migration would generate from a PI
 * object (e.g. a script shared by several iFlows instead of a converted function library). Each
 * match is recorded, so the migration result can name the PI objects that were replaced.
 */
public class SharedArtifactRegistry {

    /**
     * Outer key is the artifact type and inner key is the artifact name, with the payload bytes as
     * the value.
     */
    private final Map<TrackedObjectType, Map<String, byte[]>> sharedArtifacts;

    /**
     * Grows only through matchWithSharedArtifact, one entry per successful lookup.
     */
    @Getter
    private final List<Match> matches = new ArrayList<>();

    public SharedArtifactRegistry(Map<TrackedObjectType, Map<String, byte[]>> sharedArtifacts) {
        // A null map becomes empty, so every lookup then misses and each PI object is converted.
        this.sharedArtifacts = sharedArtifacts != null ? sharedArtifacts : new HashMap<>();
    }

    /**
     * Returns the payload of the shared artifact with the given name and type, or null when there
     * is none (the PI object is then converted).
     */
    public synchronized byte[] matchWithSharedArtifact(String artifactName,
                                                       TrackedObjectType artifactType,
                                                       String piObjectName,
                                                       TrackedObjectType piObjectType) {
        // An unknown type falls back to an empty map. Example: a type with no entry gives
        // Map.of().get(name), which is null.
        byte[] payload = sharedArtifacts.getOrDefault(artifactType, Map.of()).get(artifactName);
        if (payload != null) {
            // Recorded on every hit, so the same artifact matched for two PI objects gives two
            // entries.
            matches.add(new Match(artifactName, artifactType, piObjectName, piObjectType));
        }
        return payload;
    }

    @Getter
    @AllArgsConstructor
    @ToString
    public static class Match {
        private final String artifactName;
        private final TrackedObjectType artifactType;
        private final String piObjectName;
        private final TrackedObjectType piObjectType;
    }
}
