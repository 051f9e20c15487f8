/*
 * Holds one runtime location as an id plus a display name, created empty through the no-argument
 * constructor and filled through the generated setters.
 */
package com.garravan.irt.common.dto.edgeintegrationcell;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A runtime a CPI artifact can be deployed to: Cloud Integration ("iflmap") or an edge
 * integration cell.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class RuntimeLocationInfo {

    private String id;
    private String displayName;
}
