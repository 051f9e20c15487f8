/*
 * Value pair of a tag id and a tracked object group id. Lombok equality over both fields makes
 * equal links collapse in sets and compare equal in lists.
 */
package com.garravan.irt.devops.landscape.domain;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A link to create between the technical tag of a landscape item and the group of an object
 * found on that item.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class TechnicalTagLink {

    private final String tagId;
    private final String trackedObjectGroupId;
}
