/*
 * Describes a receiver determination by the same six routing fields as the interface determination
 * type, plus a set of repository objects to synchronize. Common fields go to the ProObject
 * constructor without swcId, so equals and hashCode rely on id. getName builds a pipe key from the
 * routing fields. The Lombok getter for the synchronize set replaces ProObject's empty default.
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
public class ReceiverDeterminationObject extends ProObject {

    private String senderParty;

    private String senderComponent;

    private String interfaceName;

    private String interfaceNamespace;

    private String receiverParty;

    private String receiverComponent;

    /**
     * Stored by reference as passed. The generated getter returns this same set, which may be null
     * where the base version would give an empty one.
     */
    private Set<ESRepositoryObject> linkedObjectsToSynchronize;

    public ReceiverDeterminationObject(String id,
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
        // Example: sender party "P", component "S", interface "Order", namespace "urn:n", receiver
        // party null, receiver component "R" gives "P|S|Order|urn:n||R". A whitespace-only
        // receiver party gives the same key, because defaultIfBlank maps it to an empty string.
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
