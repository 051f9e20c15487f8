/*
 * Holds one tracked object described by a sender party and component, an interface name and
 * namespace, and a receiver party and component, alongside the shared fields that ProObject keeps.
 * The constructor passes the common fields to the ProObject constructor that leaves swcId null.
 * getName joins the six routing fields into one pipe-separated key.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class ICOObject extends ProObject {

    private String senderParty;

    private String senderComponent;

    private String interfaceName;

    private String interfaceNamespace;

    private String receiverParty;

    private String receiverComponent;

    /**
     * Lombok's generated getter overrides ProObject.getLinkedObjectsToSynchronize, so callers get
     * this set exactly as it was passed in. It may be null, where the base class would return a
     * fresh empty set.
     */
    private Set<ESRepositoryObject> linkedObjectsToSynchronize;

    public ICOObject(String id,
                     String versionId,
                     TrackedObjectType objectType,
                     Date lastChangeDate,
                     String changeBy,
                     String readObjectParameters,
                     Set<String> linkedObjects,
                     String senderParty,
                     String senderComponent,
                     String interfaceName,
                     String interfaceNamespace,
                     String receiverParty,
                     String receiverComponent,
                     Set<ESRepositoryObject> linkedObjectsToSynchronize) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.senderParty = senderParty;
        this.senderComponent = senderComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.receiverParty = receiverParty;
        this.receiverComponent = receiverComponent;
        this.linkedObjectsToSynchronize = linkedObjectsToSynchronize;
    }

    @Override
    public String getName() {
        // Blank or null values for sender party, receiver party and receiver component become
        // empty strings. A null senderComponent, interfaceName or namespace also comes out empty
        // through the join. Example: party null, component "C1", interface "I", namespace "urn:a",
        // receiver party " ", receiver component "R" gives "|C1|I|urn:a||R".
        return buildName(
                StringUtils.defaultIfBlank(senderParty, ""),
                senderComponent,
                interfaceName,
                interfaceNamespace,
                StringUtils.defaultIfBlank(receiverParty, ""),
                StringUtils.defaultIfBlank(receiverComponent, "")
        );
    }
}
