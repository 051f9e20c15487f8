/*
 * Contract for reading Swc mappings from the database by mapping key and project. The second
 * method returns sets that keep insertion order, and it may throw SwcMappingNotFoundException.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.exception.SwcMappingNotFoundException;

import java.util.LinkedHashSet;
import java.util.Map;

public interface SwcMappingServiceFacade {

    Map<String, String> getSwcIdToSwcNameMapFromDB(String mappingKey, String projectId, boolean isForAllTenants);

    Map<String, LinkedHashSet<String>> getSwcIdsMappingFromDB(String mappingKey, String projectId, boolean isForAllTenants) throws SwcMappingNotFoundException;

}
