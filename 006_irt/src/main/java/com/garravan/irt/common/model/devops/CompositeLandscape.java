/*
 * Immutable chain of binary landscapes validated as one unit. createFromLandscapes is the only way
 * to build one: it runs a fixed sequence of checks, each throwing ModelValidationException, then
 * takes the composite id, platform and transport workflow that all landscapes share and builds a
 * name from their item definitions. The workflow picks the linking rule: LATEST_VERSION requires
 * each landscape's target to feed the next landscape's source, while the other value requires
 * every landscape to share the first one's source. The list is stored as an unmodifiable view, and
 * the accessors rely on the factory's guarantee that it is not empty.
 */
package com.garravan.irt.common.model.devops;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.ModelValidationException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.list.UnmodifiableList;

@ToString
@Getter
public class CompositeLandscape implements Serializable {

    private final String id;

    private final String name;

    private final Platform platform;

    private final TransportWorkflow transportWorkflow;

    private final List<Landscape> landscapes;

    private CompositeLandscape(String id, String name, Platform platform, TransportWorkflow transportWorkflow, List<Landscape> landscapes) {
        this.id = id;
        this.name = name;
        this.platform = platform;
        this.transportWorkflow = transportWorkflow;
        this.landscapes = landscapes;
    }

    /**
     * @return count of objects across the composite landscape: the source of the first landscape
     * plus the target of each landscape
     */
    @JsonIgnore
    public int getCountOfObjectsAcrossTheCompositeLandscape() {
        // Example: three landscapes give 3 targets plus the first source, so 4.
        // CollectionUtils.size treats a null list as 0, giving 1.
        return CollectionUtils.size(landscapes) + 1;
    }

    @JsonIgnore
    public boolean doesContainLandscapeWithCurrentAgent(String agentId) {
        // True when any item of any landscape has a matching agent id; items whose agent id is
        // null never match.
        return landscapes.stream()
            .anyMatch(landscape -> landscape.getLandscapeItems().stream()
                .anyMatch(landscapeItem -> agentId.equals(landscapeItem.getAgentId()))
            );
    }

    @JsonIgnore
    public Set<String> getAllTagIds() {
        // Collected into a set, so a tag id used by several landscapes appears once.
        return landscapes.stream()
            .flatMap(landscape -> landscape.getTagIds().stream())
            .collect(Collectors.toSet());
    }

    @JsonIgnore
    public Landscape getFirstLandscape() {
        // Never empty here, because createFromLandscapes rejects an empty list before calling the
        // constructor.
        return landscapes.get(0);
    }

    @JsonIgnore
    public Landscape getLastLandscape() {
        return landscapes.get(landscapes.size() - 1);
    }

    public boolean isArchived() {
        // A single archived landscape marks the whole composite as archived.
        return landscapes.stream()
            .anyMatch(Landscape::isArchived);
    }

    @JsonProperty("archivedDate")
    public Date archivedDate() {
        // Takes the archive date of the first archived landscape in list order, or null when none
        // is archived; Jackson serializes it under the archivedDate property.
        return landscapes.stream()
            .filter(Landscape::isArchived)
            .map(Landscape::getArchivedDate)
            .findFirst().orElse(null);
    }

    public static CompositeLandscape createFromLandscapes(List<Landscape> landscapes) {
        // Check order matters: the null checks for platform and workflow run before their distinct
        // counts and the PRO comparison, and system ids are verified before the definition checks
        // compare items.
        try {
            if (landscapes.isEmpty()) {
                throw new ModelValidationException("Landscapes list is empty");
            }
            requireBinaryLandscapes(landscapes);
            String compositeLandscapeId = requireCompositeLandscapeIdInitializationAndUniqueness(landscapes);
            Platform platform = requirePlatformInitializationAndUniqueness(landscapes);
            TransportWorkflow transportWorkflow = requireTransportWorkflowInitializationAndUniqueness(landscapes);
            requireSystemIdInitialization(landscapes);
            if (transportWorkflow == TransportWorkflow.LATEST_VERSION) {
                requireChainedLandscapeItemDefinitions(landscapes);
            } else {
                requireLandscapesHaveSameSourceDefinition(landscapes);
            }
            String compositeLandscapeName = buildNameOfCompositeLandscape(landscapes);
            return new CompositeLandscape(compositeLandscapeId, compositeLandscapeName, platform, transportWorkflow, new UnmodifiableList<>(landscapes));
        } catch (ModelValidationException ex) {
            throw new ModelValidationException("Couldn't create a composite landscape model. " + ex.getMessage());
        }
    }

    private static String requireCompositeLandscapeIdInitializationAndUniqueness(List<Landscape> landscapes) {
        // distinct treats null as a value, so ids of x and null count as 2 and fail here, while
        // all-null ids count as 1 and fail the null check below.
        long countOfUniqueCompositeLandscapeIds = landscapes.stream()
            .map(Landscape::getCompositeLandscapeId)
            .distinct().count();
        if (countOfUniqueCompositeLandscapeIds != 1) {
            throw new ModelValidationException("Landscapes in the list have more than 1 unique value of composite landscape id");
        }
        if (landscapes.get(0).getCompositeLandscapeId() == null) {
            throw new ModelValidationException("Landscapes in the list don't have composite landscape id initialized");
        }
        return landscapes.get(0).getCompositeLandscapeId();
    }

    private static void requireBinaryLandscapes(List<Landscape> landscapes) {
        if (!landscapes.stream().allMatch(Landscape::isBinary)) {
            throw new ModelValidationException("One or more landscape in the list is not a binary landscape");
        }
    }

    private static Platform requirePlatformInitializationAndUniqueness(List<Landscape> landscapes) {
        if (!landscapes.stream().allMatch(landscape -> landscape.getPlatform() != null)) {
            throw new ModelValidationException("One or more landscape in the list doesn't have initialized platform");
        }
        if (landscapes.stream().map(Landscape::getPlatform).distinct().count() > 1) {
            throw new ModelValidationException("Landscapes in the list have more than 1 unique value of platform");
        }
        // Safe to compare here because the checks above guarantee every platform is set and all
        // are equal.
        if (landscapes.get(0).getPlatform().equals(Platform.PRO)) {
            throw new ModelValidationException("PRO platform is not supported at the moment. Create PRO binary landscapes separately and link them to form a composite landscape.");
        }
        return landscapes.get(0).getPlatform();
    }

    private static TransportWorkflow requireTransportWorkflowInitializationAndUniqueness(List<Landscape> landscapes) {
        if (!landscapes.stream().allMatch(landscape -> landscape.getTransportWorkflow() != null)) {
            throw new ModelValidationException("One or more landscape in the list doesn't have initialized transport workflow");
        }
        if (landscapes.stream().map(Landscape::getTransportWorkflow).distinct().count() > 1) {
            throw new ModelValidationException("Landscapes in the list have more than 1 unique value of transport workflow");
        }
        return landscapes.get(0).getTransportWorkflow();
    }

    private static void requireSystemIdInitialization(List<Landscape> landscapes) {
        // Applies to every item of every landscape, not only to sources and targets.
        if (!landscapes.stream()
            .flatMap(landscape -> landscape.getLandscapeItems().stream())
            .allMatch(landscapeItem -> landscapeItem.getAgentSystemId() != null)
        ) {
            throw new ModelValidationException("One or more landscapes in the list doesn't have initialized agent system id at landscape item level");
        }
    }

    /**
     * Example: landscapes A to B and B to C pass because B matches B; A to B followed by C to D
     * fails because target B differs from source C. Only the first target item of each landscape
     * is compared.
     */
    private static void requireChainedLandscapeItemDefinitions(List<Landscape> landscapes) {
        if (landscapes.size() == 1) {
            return;
        }
        Landscape previousLandscape = landscapes.get(0);
        for (int ind = 1; ind < landscapes.size(); ind++) {
            Landscape currentLandscape = landscapes.get(ind);
            LandscapeItem targetLandscapeItemOfPreviousLandscape = previousLandscape.getFirstTargetLandscapeItem();
            LandscapeItem sourceLandscapeItemOfCurrentLandscape = currentLandscape.getSourceLandscapeItem();
            if (!targetLandscapeItemOfPreviousLandscape.getLandscapeItemDefinition()
                .equals(sourceLandscapeItemOfCurrentLandscape.getLandscapeItemDefinition())) {
                throw new ModelValidationException(
                    String.format("Target definition %s of landscape %s doesn't match source definition %s of landscape %s",
                        targetLandscapeItemOfPreviousLandscape.getLandscapeItemDefinition(),
                        previousLandscape.getName(),
                        sourceLandscapeItemOfCurrentLandscape.getLandscapeItemDefinition(),
                        currentLandscape.getName()
                    )
                );
            }
            previousLandscape = currentLandscape;
        }
    }

    /**
     * Example: A to B and A to C pass because both start from A; A to B followed by C to D fails.
     */
    private static void requireLandscapesHaveSameSourceDefinition(List<Landscape> landscapes) {
        if (landscapes.size() == 1) {
            return;
        }
        Landscape firstLandscape = landscapes.get(0);
        LandscapeItem sourceLandscapeItemOfFirstLandscape = firstLandscape.getSourceLandscapeItem();
        for (int ind = 1; ind < landscapes.size(); ind++) {
            Landscape currentLandscape = landscapes.get(ind);
            LandscapeItem sourceLandscapeItemOfCurrentLandscape = currentLandscape.getSourceLandscapeItem();
            if (!sourceLandscapeItemOfFirstLandscape.getLandscapeItemDefinition()
                .equals(sourceLandscapeItemOfCurrentLandscape.getLandscapeItemDefinition())) {
                throw new ModelValidationException(
                    String.format("Source definition %s of the first landscape %s doesn't match source definition %s of landscape %s",
                        sourceLandscapeItemOfFirstLandscape.getLandscapeItemDefinition(),
                        firstLandscape.getName(),
                        sourceLandscapeItemOfCurrentLandscape.getLandscapeItemDefinition(),
                        currentLandscape.getName()
                    )
                );
            }
        }
    }

    private static String buildNameOfCompositeLandscape(List<Landscape> landscapes) {
        // Starts with the first landscape's source definition, then appends each landscape's first
        // target. A chain A to B, B to C and a shared-source pair A to B, A to C both produce
        // A->B->C.
        StringBuilder compositeLandscapeNameBuilder = new StringBuilder(
            landscapes.get(0).getSourceLandscapeItem().getLandscapeItemDefinition()
        );
        landscapes.forEach(
            landscape -> compositeLandscapeNameBuilder
                .append("->")
                .append(landscape.getFirstTargetLandscapeItem().getLandscapeItemDefinition())
        );
        return compositeLandscapeNameBuilder.toString();
    }
}
