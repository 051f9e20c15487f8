/*
 * Represents a folder object that records a reference id next to its display name. The shared
 * identity, type and change fields go to ProObject, and swcId stays null.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IntegrationDirectoryFolder extends ProObject {

    private String folderRefId;

    private String name;

    public IntegrationDirectoryFolder(String id,
                                      String versionId,
                                      TrackedObjectType objectType,
                                      Date lastChangeDate,
                                      String changeBy,
                                      String readObjectParameters,
                                      Set<String> linkedObjects,
                                      String folderRefId,
                                      String name) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.folderRefId = folderRefId;
        this.name = name;
    }

    /**
     * Returns the stored field unchanged, so a null name comes back as null. Lombok generates no
     * second getName because one is written here.
     */
    @Override
    public String getName() {
        return name;
    }
}
