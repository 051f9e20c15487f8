/*
 * Extends TrackedObjectShortInfo with a short name, which the factory method takes from the
 * tracked object's TPM business entity additional data; toString includes the parent's fields
 * because of callSuper.
 */
package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class BusinessEntityShortInfo extends TrackedObjectShortInfo {

    /**
     * Has a getter only, so it is set once in the constructor.
     */
    private String shortName;

    /**
     * The first nine arguments go to the parent constructor in the same order; shortName comes
     * last and is stored only in this class.
     */
    public BusinessEntityShortInfo(String id, String name, String displayedName, String agentId, TrackedObjectType objectType, String swcName,
                                   String groupId, String version, boolean deleted, String shortName) {
        super(id, name, displayedName, agentId, objectType, swcName, groupId, version, deleted);
        this.shortName = shortName;
    }

    /**
     * Copies the nine base fields one by one from the TrackedObject and reads the short name from
     * getDeserializedAdditionalData(), so any new base field must be added both here and in the
     * constructor.
     */
    public static BusinessEntityShortInfo fromTrackedObject(TrackedObject trackedObject) {
        return new BusinessEntityShortInfo(
                trackedObject.getId(),
                trackedObject.getName(),
                trackedObject.getDisplayedName(),
                trackedObject.getAgentId(),
                trackedObject.getObjectType(),
                trackedObject.getSwcName(),
                trackedObject.getGroupId(),
                trackedObject.getVersion(),
                trackedObject.isDeleted(),
                trackedObject.getDeserializedAdditionalData().getTpmBusinessEntityShortName()
        );
    }
}
