/*
 * Carries the result of a tag import request, whether a preview or a real import, as counts,
 * not-found objects, warnings, errors and the tags to import. Lombok generates the builder,
 * constructors and any accessors not written here. The hand-written collection getters replace a
 * null collection with an empty mutable one and store it, so callers can add to the result
 * directly.
 */
package com.garravan.irt.changetracking.tag.tagsimport.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonPropertyOrder({"previewMode", "importedSuccessfully", "countOfImportedTags", "totalCountOfUniqueTagsInRequest", "totalCountOfUniqueObjectsInRequest", "countOfNotFoundObjects", "countOfTagsWithNotFoundObjects", "notFoundObjects", "warnings", "errors", "tagsToImport"})
public class TagsImportResponse implements Serializable {
    private boolean previewMode;
    private boolean importedSuccessfully;
    private long totalCountOfUniqueTagsInRequest;
    private long totalCountOfUniqueObjectsInRequest;
    private long countOfImportedTags;
    private long countOfTagsWithNotFoundObjects;

    // As a set, each missing object counts once.
    private Set<String> notFoundObjects;
    private List<String> warnings;
    private List<String> errors;
    private List<TagToImport> tagsToImport;

    public Set<String> getNotFoundObjects() {
        if (notFoundObjects == null) {
            notFoundObjects = new HashSet<>();
        }
        return notFoundObjects;
    }

    // Derived on each call from the set size: adding "a", "b", "a" gives 2.
    public long getCountOfNotFoundObjects() {
        return getNotFoundObjects().size();
    }

    public List<String> getWarnings() {
        if (warnings == null) {
            warnings = new ArrayList<>();
        }
        return warnings;
    }

    public List<String> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    public List<TagToImport> getTagsToImport() {
        if (tagsToImport == null) {
            tagsToImport = new ArrayList<>();
        }
        return tagsToImport;
    }
}
