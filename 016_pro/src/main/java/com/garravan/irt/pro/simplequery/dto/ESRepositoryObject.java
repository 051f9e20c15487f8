/*
 * Describes a repository object by name, namespace, software component version and optional extra
 * name parts. It also holds a set of linked objects of the same type to synchronize. The software
 * component version id doubles as the swcId handed to the parent.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@ToString(callSuper = true)
public class ESRepositoryObject extends ProObject {

    private String objectName;
    private String nameSpace;
    private String softwareComponentVersion;
    private String softwareComponentVersionId;

    private List<String> additionalNameParts;

    /**
     * Kept out of toString, which would otherwise print every linked object in full and could
     * recurse if two objects link to each other.
     */
    @ToString.Exclude
    private Set<ESRepositoryObject> linkedObjectsToSynchronize;

    public ESRepositoryObject(
        String id,
        String versionId,
        TrackedObjectType objectType,
        Date lastChangeDate,
        String changeBy,
        String readObjectParameters,
        Set<String> linkedObjects,
        String objectName,
        String nameSpace,
        String softwareComponentVersion,
        String softwareComponentVersionId,
        List<String> additionalNameParts,
        Set<ESRepositoryObject> linkedObjectsToSynchronize
    ) {
        super(id, versionId, softwareComponentVersionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.objectName = objectName;
        this.nameSpace = nameSpace;
        this.softwareComponentVersion = softwareComponentVersion;
        this.softwareComponentVersionId = softwareComponentVersionId;
        this.additionalNameParts = additionalNameParts;
        this.linkedObjectsToSynchronize = linkedObjectsToSynchronize;
    }

    @Override
    public String getName() {
        // Name parts are passed in a fixed order: object name, namespace, any additional parts,
        // then the version id. For example, "A", "urn:x", ["p"], "v1" give A, urn:x, p, v1. Null
        // parts are kept in place.
        List<String> nameParts = new ArrayList<>();
        nameParts.add(objectName);
        nameParts.add(nameSpace);
        if (CollectionUtils.isNotEmpty(additionalNameParts)) {
            nameParts.addAll(additionalNameParts);
        }
        nameParts.add(softwareComponentVersionId);
        String[] namePartsArr = new String[nameParts.size()];
        return buildName(nameParts.toArray(namePartsArr));
    }

    @Override
    public String getSWCVersionId() {
        return softwareComponentVersionId;
    }

    @Override
    public String getSWCName() {
        return softwareComponentVersion;
    }
}
