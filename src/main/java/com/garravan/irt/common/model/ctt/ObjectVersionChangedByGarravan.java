/*
 * Entity recording that an object (type and name) on an agent of an organization got a new version
 * at a given change date through a given user. The full constructor fills every field at once, and
 * the no-argument constructor leaves them to the setters.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Marks an object version that the application itself produced on the remote system, so that
 * synchronization can tell it apart from changes made by users.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ObjectVersionChangedByGarravan extends AbstractEntity {

    private String organizationId;
    private String agentId;
    /**
     * Only NEW_VERSION exists, so every record describes a newly created version.
     */
    private ChangeType changeType;
    private TrackedObjectType objectType;
    private String objectName;
    /**
     * Change date of the version produced, to be compared with the change dates seen on the remote
     * system.
     */
    private Date lastChangeDate;
    private String userTechnicalId;

    public ObjectVersionChangedByGarravan(String organizationId, String agentId, ChangeType changeType, TrackedObjectType objectType,
                                          String objectName, Date lastChangeDate, String userTechnicalId) {
        this.organizationId = organizationId;
        this.agentId = agentId;
        this.changeType = changeType;
        this.objectType = objectType;
        this.objectName = objectName;
        this.lastChangeDate = lastChangeDate;
        this.userTechnicalId = userTechnicalId;
    }

    /**
     * Single constant for now; switches over it cover one case.
     */
    public enum ChangeType {
        NEW_VERSION
    }
}
