/*
 * Entity giving the name, type and group id an object carries on one landscape item, linked to the
 * same object elsewhere by the correlation id.
 */
package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Name of an object on one landscape item of a composite landscape. Entries of the same object on
 * different landscape items share a global mapping correlation id.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TrackedObjectNameMapping extends AbstractEntity {

    private String organizationId;
    private String landscapeItemId;
    /**
     * The item this mapping's object comes from along the branch.
     */
    private String sourceLandscapeItemId;
    private String globalMappingCorrelationId;
    private TrackedObjectType trackedObjectType;
    private String trackedObjectName;
    private String trackedObjectGroupId;
    /**
     * Marks a mapping whose object was deleted while the mapping itself was kept.
     */
    private boolean relatedObjectDeleted;
}
