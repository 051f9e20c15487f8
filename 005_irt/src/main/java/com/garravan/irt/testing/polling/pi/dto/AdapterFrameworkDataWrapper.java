/*
 * Represents a tree of adapter framework entries, where each node holds an optional entry, a link
 * to its parent node and a list of child nodes. Callers build the tree by setting parent and
 * adding to children, then flatten any subtree into a plain list of entries.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AdapterFrameworkDataWrapper {

    private AdapterFrameworkData adapterFrameworkData;
    private AdapterFrameworkDataWrapper parent;

    /**
     * Excluded from toString because parent is included, so printing a child walks up only;
     * printing both directions would recurse endlessly between parent and child.
     */
    @ToString.Exclude
    private List<AdapterFrameworkDataWrapper> children = new ArrayList<>();

    /**
     * Walks the subtree depth-first, pre-order: this node's entry first, then each child's whole
     * subtree in list order. A node with a null entry adds nothing itself, but its children are
     * still visited.
     */
    public List<AdapterFrameworkData> extractFlatListOfEntriesFromCurrentPosition() {
        List<AdapterFrameworkData> afdList = new ArrayList<>();
        if (this.adapterFrameworkData != null) {
            afdList.add(this.adapterFrameworkData);
        }
        for (AdapterFrameworkDataWrapper childAfdWrapper : children) {
            afdList.addAll( childAfdWrapper.extractFlatListOfEntriesFromCurrentPosition() );
        }
        return afdList;
    }

}
