/*
 * Request that finds an object by name, TrackedObjectType and agent id; this class applies no
 * validation of its own.
 */
package com.garravan.irt.changetracking.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetLastVersionOfObjectRequest {

    private String objectName;
    private TrackedObjectType objectType;
    private String agentId;

}
