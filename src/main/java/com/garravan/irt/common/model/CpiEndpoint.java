/*
 * Holds one endpoint of a CPI adapter, tied to an organization and a tracked object group, with
 * its direction, type and value. toTypeAndValue copies just the type and value into a small value
 * object whose equals and hashCode cover both fields, so endpoints can be grouped or compared by
 * type and value alone.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.Direction;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An endpoint (address) of a CPI iFlow adapter.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class CpiEndpoint extends AbstractEntity {
    private String organizationId;
    private String trackedObjectGroupId;
    private Direction direction;
    private String type;
    private String value;

    public TypeAndValue toTypeAndValue() {
        return new TypeAndValue(type, value);
    }

    public enum Direction {
        INBOUND,
        OUTBOUND
    }

    /**
     * Adapter type with the endpoint value.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TypeAndValue implements Serializable {
        private String type;
        private String value;
    }
}
