/*
 * Row holding an object's identifying fields plus the names of the naming convention tags resolved
 * for it.
 */
package com.garravan.irt.common.model.devops.namingvalidation;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An object with the names of the naming convention tags resolved for it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TrackedObjectShortInfoWithTagNames {

    private String id;
    private String groupId;
    private String name;
    private TrackedObjectType trackedObjectType;
    /**
     * Starts empty rather than null, so an object without tags gives an empty list.
     */
    private List<String> resolvedTagsForCurrentObject = new ArrayList<>();
}
