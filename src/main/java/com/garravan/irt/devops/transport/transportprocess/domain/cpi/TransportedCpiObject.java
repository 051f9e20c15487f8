/*
 * CPI form of a transported object; CpiIFlowTransportExecutor builds it from the source tracked
 * object's name and type.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.cpi;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TransportedCpiObject implements TransportedObject {

    /**
     * Copied from the source tracked object, not read back from the target tenant.
     */
    private String name;

    private TrackedObjectType objectType;
}
