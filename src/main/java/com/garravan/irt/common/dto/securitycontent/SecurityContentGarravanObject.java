/*
 * List entry holding the object's name, its tracked object type and the tracked object group it
 * belongs to; only a no-argument constructor is generated.
 */
package com.garravan.irt.common.dto.securitycontent;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A security content object of a tenant (credential, key store entry, ...) as listed in the web UI.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class SecurityContentGarravanObject {

    private String name;
    private TrackedObjectType objectType;
    private String trackedObjectGroupId;
}
