/*
 * Mutable, serializable edge bean. Plain steps use an unnamed edge, while router and multicast
 * branches carry a name, a condition or the default flag.
 */
package com.garravan.irt.devops.pitocpimigration.model.edge;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An edge of the conversion graph. Between steps it becomes a sequence flow; a router branch
 * carries its name ("Route 1", multicast "Branch N"), its XPath condition or the default flag.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CPIIFlowEdge implements Serializable {

    /**
     * Empty by default, so unnamed edges have a non-null name. The one-argument constructor stores
     * whatever it is given.
     */
    private String name = "";
    /**
     * Null when the branch has no XPath condition.
     */
    private String condition;
    private boolean defaultRoute;

    public CPIIFlowEdge(String name) {
        this.name = name;
    }
}
