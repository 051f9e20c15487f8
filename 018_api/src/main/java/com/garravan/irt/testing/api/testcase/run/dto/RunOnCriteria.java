/*
 * Serializable value object holding the IDs that say where a test run executes, with a
 * Lombok-generated builder, constructors, accessors, equals and hashCode.
 */
package com.garravan.irt.testing.api.testcase.run.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@EqualsAndHashCode
public class RunOnCriteria implements Serializable {

    private String testSystemId;

    private String landscapeId;

    private String targetLandscapeItemId;

    /**
     * Deprecated, but still part of equals, hashCode and the builder.
     */
    @Deprecated
    private String landscapeItemSystemDescription;
}
