/*
 * Holds the result of a tracked-object search: the total object count, the page count and a
 * TrackedObject list.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CttTrackedObjectsSearchResult {
    /**
     * These fields are package-private, but Lombok's getters and setters are public; the ints stay
     * 0 until set.
     */
    int totalCountOfObjects;
    int countOfPages;
    List<TrackedObject> trackedObjects;
}
