/*
 * Rewrites object names in the tags to import using substring replacement rules kept in insertion
 * order. Rules are added in a fluent chain. mapObjectNames then changes each object's name in
 * place, applying every rule in turn, so the output of one rule can feed a later one. A null list
 * is ignored.
 */
package com.garravan.irt.changetracking.tag.tagsimport.dto;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TagsImportObjectNameMappingRules {

    private Map<String, String> substringReplacementRules;

    public Map<String, String> getSubstringReplacementRules() {
        if (substringReplacementRules == null) {
            substringReplacementRules = new LinkedHashMap<>();
        }
        return substringReplacementRules;
    }

    public TagsImportObjectNameMappingRules addSubstringReplacementRule(String substringToLookup, String replacementString) {
        this.getSubstringReplacementRules().put(substringToLookup, replacementString);
        return this;
    }

    public void mapObjectNames(List<TagToImport> tagsToImport) {
        if (tagsToImport == null) {
            return;
        }
        for (TagToImport tagToImport : tagsToImport) {
            // Collecting into a new LinkedHashSet and refilling the original set rehashes the
            // renamed objects, and any that now compare equal are kept once.
            Set<TrackedObjectShortInfo> mappedObjects = tagToImport.getObjectsWhereTagShouldBeAttached().stream()
                .peek(object -> this.getSubstringReplacementRules().forEach(
                    (substringToLookup, replacementString) -> {
                        // With the rule "_DEV" to "_PRD", the name "A_DEV_DEV" becomes
                        // "A_PRD_PRD", because replace swaps every occurrence.
                        if (object.getName().contains(substringToLookup)) {
                            object.setName(object.getName().replace(substringToLookup, replacementString));
                        }
                    }
                ))
                .collect(Collectors.toCollection(LinkedHashSet::new));
            tagToImport.getObjectsWhereTagShouldBeAttached().clear();
            tagToImport.getObjectsWhereTagShouldBeAttached().addAll(mappedObjects);
        }
    }
}
