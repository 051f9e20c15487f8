/*
 * Graph node that holds its own id, sets of ids for the nodes after and before it, visit and start
 * flags, and a flat order number plus a multi-part order number that can be rendered as dotted
 * text.
 */
package com.garravan.irt.changetracking.scenariodocumentation.dto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Node {
    String nodeId;

    /**
     * The link sets and the order list start empty rather than null, but the setters or the
     * all-args constructor can still replace them with null.
     */
    Set<String> relatedNextNodeIds = new HashSet<>();

    Set<String> relatedPreviousNodeIds = new HashSet<>();

    int orderNumber = 0;

    boolean isVisited = false;
    boolean isStartElement = false;
    /**
     * Unlike its neighbours this flag has no initializer, so it takes Java's default of false.
     */
    boolean isOrphan;

    List<Integer> complexOrderNumber = new ArrayList<>();

    /**
     * Joins the parts with dots, for example [2, 1, 4] gives "2.1.4" and [3] gives "3"; a null or
     * empty list gives "".
     */
    public String getStringComplexOrderNumber() {
        StringBuilder stringComplexOrderNumberBuilder = new StringBuilder();
        if (complexOrderNumber == null || complexOrderNumber.size() == 0) {
            return stringComplexOrderNumberBuilder.toString();
        }
        // The first part is appended before the loop so that a dot is placed only between parts
        // and never at the start.
        stringComplexOrderNumberBuilder.append(complexOrderNumber.get(0));
        for (int ind = 1; ind < complexOrderNumber.size(); ind++) {
            stringComplexOrderNumberBuilder.append(".").append(complexOrderNumber.get(ind));
        }
        return stringComplexOrderNumberBuilder.toString();
    }

}
