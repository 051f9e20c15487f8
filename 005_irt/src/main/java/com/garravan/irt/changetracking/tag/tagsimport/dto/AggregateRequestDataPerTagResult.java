/*
 * Collects the result of grouping rows by tag: the tags to import, error messages and a count of
 * skipped rows. Both lists are created on first read, even after a setter stores null, so callers
 * can append to them directly.
 */
package com.garravan.irt.changetracking.tag.tagsimport.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AggregateRequestDataPerTagResult {

    private List<TagToImport> tagsToImport;

    private List<String> errorMessages;
    private int countOfSkippedRows;

    public List<TagToImport> getTagsToImport() {
        if (tagsToImport == null) {
            tagsToImport = new ArrayList<>();
        }
        return tagsToImport;
    }

    public List<String> getErrorMessages() {
        if (errorMessages == null) {
            errorMessages = new ArrayList<>();
        }
        return errorMessages;
    }

    public void incCountOfSkippedRows() {
        this.countOfSkippedRows = countOfSkippedRows + 1;
    }
}
