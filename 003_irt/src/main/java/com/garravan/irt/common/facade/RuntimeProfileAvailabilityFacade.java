/*
 * Contract returning the set of runtime profile ids available for a package.
 */
package com.garravan.irt.common.facade;

import java.util.Set;

public interface RuntimeProfileAvailabilityFacade {
    Set<String> getAvailableRuntimeProfileIds(String agentContextUrl, String packageId);
}
