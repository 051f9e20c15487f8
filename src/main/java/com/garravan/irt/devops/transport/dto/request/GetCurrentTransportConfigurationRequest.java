/*
 * Identifies a tracked object of a given type on a landscape within an organization, and adds
 * boolean options for the lookup. Each option is false unless it is set, whether the request comes
 * from the builder or the no-argument constructor.
 */
package com.garravan.irt.devops.transport.dto.request;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetCurrentTransportConfigurationRequest implements Serializable {

    private String organizationId;

    private String landscapeId;

    private String trackedObjectId;

    private TrackedObjectType trackedObjectType;

    private boolean replacePasswordsWithStub;

    private boolean checkValidationErrors;

    private boolean addLinksToValidationErrors;

    private boolean initRelatedObjectInfo;

    private boolean initCurrentTargetObjectsValueInfo;
}
