/*
 * Keeps six routing fields for one tracked object: sender party and component, interface name and
 * namespace, receiver party and component. It passes its common fields to ProObject and leaves
 * swcId null. It stores no set of linked repository objects, so getLinkedObjectsToSynchronize
 * falls through to ProObject and yields a new empty set on each call.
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
public class InterfaceDeterminationObject extends ProObject {

    private String senderParty;

    private String senderComponent;

    private String interfaceName;

    private String interfaceNamespace;

    private String receiverParty;

    private String receiverComponent;

    public InterfaceDeterminationObject(String id,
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
                                        String receiverComponent) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.senderParty = senderParty;
        this.senderComponent = senderComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.receiverParty = receiverParty;
        this.receiverComponent = receiverComponent;
    }

    /**
     * Blank or null sender party, receiver party and receiver component are replaced by empty
     * strings before joining. Null middle fields come out empty through StringUtils.join. As a
     * result, missing fields still leave their slot, giving five separating pipes between the six
     * positions.
     */
    @Override
    public String getName() {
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
