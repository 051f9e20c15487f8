/*
 * Describes a tracked object that was denied transport, adding the denial reason to the inherited
 * short info. from copies the fields out of a DeniedTrackedObject, and the equality, hash and
 * string methods include both the parent's fields and the reason.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.dto.DeniedTrackedObject;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DeniedTrackedObjectShortInfo extends TrackedObjectShortInfo implements Serializable {

    private String reason;

    /**
     * The first nine arguments go to the parent constructor unchanged, in the same order.
     */
    public DeniedTrackedObjectShortInfo(String id, String name, String displayedName, String agentId, TrackedObjectType trackedObjectType, String swcName, String groupId, String version, boolean deleted, String reason) {
        super(id, name, displayedName, agentId, trackedObjectType, swcName, groupId, version, deleted);
        this.reason = reason;
    }

    public static DeniedTrackedObjectShortInfo from(DeniedTrackedObject denied) {
        // The tracked object and the reason both come from the denied record, so one record
        // supplies every field.
        TrackedObject trackedObject = denied.trackedObject();
        return new DeniedTrackedObjectShortInfo(
                trackedObject.getId(),
                trackedObject.getName(),
                trackedObject.getDisplayedName(),
                trackedObject.getAgentId(),
                trackedObject.getObjectType(),
                trackedObject.getSwcName(),
                trackedObject.getGroupId(),
                trackedObject.getVersionIfVersionedFlagIsTrue(),
                trackedObject.isDeleted(),
                denied.reason()
        );
    }
}
