/*
 * Adds an XML namespace to an ESRepositoryObject, whose constructor receives every other argument.
 * Those include the name, namespace, software component version and the set of linked objects to
 * synchronize. Only xmlNamespace is kept in this class. The generated toString includes the
 * superclass output first.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
public class MessageTypeObject extends ESRepositoryObject {

    /**
     * Only a setter is generated for this field; reading goes through the explicit getXmlNamespace
     * override.
     */
    @Setter
    private String xmlNamespace;

    public MessageTypeObject(String id,
                             String versionId,
                             TrackedObjectType objectType,
                             Date lastChangeDate,
                             String changeBy,
                             String readObjectParameters,
                             Set<String> linkedObjects,
                             String objectName,
                             String nameSpace,
                             String xmlNamespace,
                             String softwareComponentVersion,
                             String softwareComponentVersionId,
                             List<String> additionalNameParts,
                             Set<ESRepositoryObject> linkedObjectsToSynchronize) {
        super(
                id,
                versionId,
                objectType,
                lastChangeDate,
                changeBy,
                readObjectParameters,
                linkedObjects,
                objectName,
                nameSpace,
                softwareComponentVersion,
                softwareComponentVersionId,
                additionalNameParts,
                linkedObjectsToSynchronize
        );
        this.xmlNamespace = xmlNamespace;
    }

    /**
     * Replaces ProObject's null default with the stored namespace. That value may itself be null
     * if none was passed to the constructor.
     */
    @Override
    public String getXmlNamespace() {
        return xmlNamespace;
    }
}
