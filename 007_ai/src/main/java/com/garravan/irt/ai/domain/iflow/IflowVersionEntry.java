/*
 * Immutable value for one version of an iflow, created through its Lombok builder and read through
 * generated getters.
 */
package com.garravan.irt.ai.domain.iflow;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class IflowVersionEntry {

    private final String id;

    private final String version;

    private final int revision;

    private final String displayedName;

    private final Date lastChangeDate;

    private final String changeBy;
}
