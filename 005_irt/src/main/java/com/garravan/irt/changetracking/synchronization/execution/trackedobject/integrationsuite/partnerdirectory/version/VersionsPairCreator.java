/*
 * Contract for building the list of old/new version pairs from one request that carries the last
 * registered versions, the filter names and the agent.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.dto.VersionsPairCreationRequest;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;

import java.util.List;

public interface VersionsPairCreator {

    List<ObjectVersionsPair> createObjectVersionsPairs(VersionsPairCreationRequest versioningContext);

}
