/*
 * Describes one tag and the tracked objects it should be attached to, kept in insertion order in a
 * set created on first access. The count of objects with no id is stored and changes only when
 * calculateCountOfNotFoundObjects runs, so call it after the set changes. Equality ignores that
 * count, and JSON output lists the name and both counts first.
 */
package com.garravan.irt.changetracking.tag.tagsimport.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.mutable.MutableInt;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonPropertyOrder({"tagName", "totalCountOfObjectsWhereTagShouldBeAttached", "countOfNotFoundObjects"})
public class TagToImport implements Serializable {

    private String tagName;

    private Set<TrackedObjectShortInfo> objectsWhereTagShouldBeAttached;
    @EqualsAndHashCode.Exclude
    private int countOfNotFoundObjects;

    public static TagToImport fromTagName(String tagName) {
        return TagToImport.builder()
            .tagName(tagName)
            .build();
    }

    public Set<TrackedObjectShortInfo> getObjectsWhereTagShouldBeAttached() {
        if (this.objectsWhereTagShouldBeAttached == null) {
            this.objectsWhereTagShouldBeAttached = new LinkedHashSet<>();
        }
        return this.objectsWhereTagShouldBeAttached;
    }

    public int getTotalCountOfObjectsWhereTagShouldBeAttached() {
        return this.getObjectsWhereTagShouldBeAttached().size();
    }

    // Counts objects whose id is null; for example, three objects with one null id give 1. A
    // MutableInt is used because the lambda cannot reassign a local int.
    public void calculateCountOfNotFoundObjects() {
        MutableInt count = new MutableInt();
        this.getObjectsWhereTagShouldBeAttached().forEach(
            object -> {
                if (object.getId() == null) {
                    count.increment();
                }
            }
        );
        this.countOfNotFoundObjects = count.intValue();
    }
}
