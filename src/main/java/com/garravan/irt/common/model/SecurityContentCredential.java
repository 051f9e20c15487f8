/*
 * Stores a named credential of an organization, tied to an agent and to one tracked object, which
 * is identified by trackedObjectId and objectType.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class SecurityContentCredential extends AbstractEntity {
    private String organizationId;
    private String agentId;
    private String name;
    private String trackedObjectId;
    private TrackedObjectType objectType;
    /**
     * The credential value as sent by the user (stored as received).
     */
    private String credential;
}
