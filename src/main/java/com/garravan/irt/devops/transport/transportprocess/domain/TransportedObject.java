/*
 * Minimal view of an object a transport wrote or removed: its name and tracked type.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

/**
 * An object written to (or removed from) the target system by a transport process.
 */
public interface TransportedObject extends Serializable {

    String getName();

    TrackedObjectType getObjectType();
}
