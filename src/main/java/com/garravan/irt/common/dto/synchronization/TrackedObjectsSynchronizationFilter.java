/*
 * Jackson picks the concrete filter class from the existing type property, and subclasses supply
 * their name sets for each tracked object type. The base class turns those sets into copies and
 * decides which types to skip. It tests coverage between two filters by converting both to JSON
 * trees and walking them recursively, so a subclass's serialized fields define what the coverage
 * check compares. Merging and copying are left entirely to the subclasses.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Limits a synchronization to named tracked objects. Each platform has its own filter; the type
 * name returned by {@link #getType()} tells them apart in JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    // Deserialization picks the subclass through this name mapping, so a JSON type value that is
    // not listed here fails to deserialize.
    @JsonSubTypes.Type(value = CpiTrackedObjectsSynchronizationFilter.class, name = "cpi-filter"),
    @JsonSubTypes.Type(value = ApiManagementTrackedObjectsSynchronizationFilter.class, name = "api-management-filter"),
    @JsonSubTypes.Type(value = ApiHubTrackedObjectsSynchronizationFilter.class, name = "api-hub-filter")
})
public abstract class TrackedObjectsSynchronizationFilter implements Serializable {

    // One shared mapper serves every coverage check; it is never reconfigured in this class.
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // Must return the subtype name registered above, because EXISTING_PROPERTY writes the type id
    // from this property and reads it back from the same field.
    public abstract String getType();

    public abstract boolean isApplicableToAgentPlatform(Platform platform);

    /**
     * Adds the names of the given filter to this one; filters of another kind are ignored.
     */
    public abstract void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter);

    public abstract TrackedObjectsSynchronizationFilter copy();

    /**
     * The live set of names kept for the type, or null when the filter does not keep that type.
     */
    protected abstract Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType);

    /**
     * A new set with the names kept for the type (empty when there are none), so callers can
     * change it freely.
     */
    public Set<String> getTrackedObjectNames(TrackedObjectType trackedObjectType) {
        // Null means the subclass keeps no set for the type. The copy keeps callers' changes away
        // from the filter's own set.
        Set<String> trackedObjectNames = getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType);
        return trackedObjectNames == null ? new HashSet<>() : new HashSet<>(trackedObjectNames);
    }

    /**
     * A filter names the objects to synchronize: a type without names is skipped.
     */
    public boolean isSkipSynchronizationOfType(TrackedObjectType trackedObjectType) {
        // True both for an empty set and for a type the subclass does not keep at all.
        return getTrackedObjectNames(trackedObjectType).isEmpty();
    }

    /**
     * True when a synchronization with the other filter handles everything this filter asks for:
     * the other filter is of the same kind and holds every name of this one. Compared on the JSON
     * form, so every name collection of the filter takes part.
     */
    public boolean isCoveredBy(TrackedObjectsSynchronizationFilter anotherFilter) {
        // A null other filter counts as covering this one, whatever names this one holds.
        if (anotherFilter == null) {
            return true;
        }
        // Filters of different subclasses never cover each other, even when their names match.
        if (!getClass().equals(anotherFilter.getClass())) {
            return false;
        }
        return isNodeCoveredBy(OBJECT_MAPPER.valueToTree(this), OBJECT_MAPPER.valueToTree(anotherFilter));
    }

    private static boolean isNodeCoveredBy(JsonNode node, JsonNode anotherNode) {
        // Nothing to cover: a missing or null value, or an empty object or array, on this side is
        // satisfied by anything on the other side, even by a missing field.
        if (node == null || node.isNull() || (node.isContainerNode() && node.isEmpty())) {
            return true;
        }
        // This side has a value but the other side lacks it, so the node is not covered.
        if (anotherNode == null || anotherNode.isNull()) {
            return false;
        }
        // Every field of this object must be covered by the same-named field of the other object;
        // extra fields on the other side are ignored.
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (!isNodeCoveredBy(field.getValue(), anotherNode.get(field.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (node.isArray()) {
            // Arrays are compared as sets, so order and duplicates do not matter and [a, a] is
            // covered by [a, b]. Elements are matched with JsonNode equality, so nested objects
            // inside arrays must be equal, not merely covered.
            Set<JsonNode> anotherElements = new HashSet<>();
            anotherNode.forEach(anotherElements::add);
            for (JsonNode element : node) {
                if (!anotherElements.contains(element)) {
                    return false;
                }
            }
            return true;
        }
        // Scalars such as the type string must be equal; a text node "1" and a number node 1 are
        // not equal.
        return node.equals(anotherNode);
    }
}
