/*
 * Follows one object, by type and name, along a branch of a composite landscape. Each group pairs
 * its name mapping on the source item of one step with the mapping on the target item.
 */
package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One object followed along a branch of a composite landscape, with the name mappings between
 * each pair of neighbouring landscape items.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ObjectAcrossTheBranchOfCompositeLandscape {

    private TrackedObjectType trackedObjectType;
    private String objectName;
    /**
     * One group per neighbouring pair, in list order; starts empty rather than null.
     */
    private List<ObjectNameMappingGroup> objectNameMappingGroups = new ArrayList<>();

    /**
     * The mapping of the object on the source item of a step and on its target item.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class ObjectNameMappingGroup {

        /**
         * Either side may be null when the object has no mapping on that item.
         */
        private TrackedObjectNameMapping sourceMapping;
        private TrackedObjectNameMapping targetMapping;
    }
}
