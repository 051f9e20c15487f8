/*
 * Groups three TrackedObject values, named iFlow, shared resource and resource, so they travel
 * together; Lombok supplies accessors and toString.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.garravan.irt.common.model.TrackedObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class IFlowAndResourceAndSharedResourceDto {

    private TrackedObject iFlow;
    private TrackedObject sharedResource;
    private TrackedObject resource;
}
