/*
 * Count per id as returned by a grouping query, with a helper that turns a list of counts into a
 * lookup map.
 */
package com.garravan.irt.common.model.projection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Count of rows grouped by an id (for example, inbound messages per recording request).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class Counter implements Serializable {

    private String id;
    private int count;

    /**
     * @return id to count of the given counters (a null list gives an empty map)
     */
    public static Map<String, Integer> toIdToCountMap(List<Counter> counters) {
        Map<String, Integer> idToCount = new HashMap<>();
        if (counters != null) {
            // A repeated id keeps the last count: [("a",2),("a",5)] gives {a=5}; a null id becomes
            // the map's null key.
            counters.forEach(counter -> idToCount.put(counter.getId(), counter.getCount()));
        }
        return idToCount;
    }
}
