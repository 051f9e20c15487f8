/*
 * Mutable request body that names a transport, one landscape item and a free-text comment; all
 * three are plain strings that stay null until set.
 */
package com.garravan.irt.devops.transport.dto.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Marks the items of a transport on one landscape item as imported without importing them (the
 * objects are already on the target system).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class SkipImportRequest implements Serializable {

    private String transportId;

    private String landscapeItemId;

    private String comment;
}
