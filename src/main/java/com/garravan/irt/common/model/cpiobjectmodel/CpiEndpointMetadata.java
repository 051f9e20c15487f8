/*
 * Bean describing one adapter of an iFlow: its component type, its address and the name of the
 * credential it uses.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An endpoint (adapter) of an iFlow that refers to a security credential.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CpiEndpointMetadata implements Serializable {

    private String componentType;
    private String address;
    private String credentialName;
}
