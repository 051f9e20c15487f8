/*
 * Wraps a SwcMappingObjectDto in a ProObject, holding it in a final field that has only a getter.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Collections;
import java.util.Date;

import lombok.Getter;

@Getter
public class SwcMappingProObject extends ProObject {

    private final SwcMappingObjectDto swcMappingObjectDto;

    public SwcMappingProObject(String id,
                               String versionId,
                               TrackedObjectType objectType,
                               Date lastChangeDate,
                               String changeBy,
                               SwcMappingObjectDto swcMappingObjectDto) {
        // Passes null read parameters and an immutable empty set of linked ids. Adding to
        // getLinkedObjects() therefore throws UnsupportedOperationException unless
        // setLinkedObjects replaces the set first.
        super(
                id,
                versionId,
                objectType,
                lastChangeDate,
                changeBy,
                null,
                Collections.emptySet()
        );
        this.swcMappingObjectDto = swcMappingObjectDto;
    }

    /**
     * Every instance reports this same fixed name, regardless of its id or mapping contents.
     */
    @Override
    public String getName() {
        return "SWC Mapping";
    }
}
