/*
 * Scope filter for tagging rules built from two optional regular expressions, one for the object
 * name and one for the package name. atLeastOnePropertyExists reports whether any filter is set,
 * and the filter method compiles the set patterns once and keeps objects matching all of them.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.garravan.irt.common.model.TrackedObject;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Limits the objects a tagging rule is applied to: regular expressions the whole object name and
 * the whole package (software component) name must match.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ObjectScopeCriteria implements Serializable {

    private String objectNamePattern;
    private String packageNamePattern;

    /**
     * Whitespace-only patterns count as absent, the same test the filter uses.
     */
    public boolean atLeastOnePropertyExists() {
        return StringUtils.isNotBlank(objectNamePattern) || StringUtils.isNotBlank(packageNamePattern);
    }

    /**
     * Keeps, in order, the objects that match every pattern set; blank patterns match everything.
     */
    public List<TrackedObject> filterTrackedObjectsAccordingToObjectScopeCriteria(List<TrackedObject> trackedObjects) {
        // Compiled once per call, before streaming; an invalid pattern throws
        // PatternSyntaxException here, even for an empty list.
        Pattern objectNameRegex = StringUtils.isNotBlank(objectNamePattern) ? Pattern.compile(objectNamePattern) : null;
        Pattern packageNameRegex = StringUtils.isNotBlank(packageNamePattern) ? Pattern.compile(packageNamePattern) : null;
        // Stream.toList returns an unmodifiable list, so callers cannot add to the result.
        return trackedObjects.stream()
            .filter(trackedObject -> matches(objectNameRegex, trackedObject.getName()))
            .filter(trackedObject -> matches(packageNameRegex, trackedObject.getSwcName()))
            .toList();
    }

    private static boolean matches(Pattern pattern, String value) {
        // matches needs the whole value to fit: "IF_.*" accepts "IF_Order" but not "X_IF_Order". A
        // missing name or package fails whenever its pattern is set.
        return pattern == null || (value != null && pattern.matcher(value).matches());
    }
}
