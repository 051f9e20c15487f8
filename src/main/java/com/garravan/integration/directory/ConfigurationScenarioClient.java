package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Client of the Integration Directory ConfigurationScenarioIn service.
 */
public interface ConfigurationScenarioClient {

    /**
     * Returns the IDs of the configuration scenario objects matching the given ID; null matches all.
     */
    List<String> query(ConnectionProperties properties, String configurationScenarioID) throws DirectoryOperationException;

    /**
     * Reads the configuration scenario objects with the given IDs in the user's read context.
     */
    List<ConfigurationScenario> read(ConnectionProperties properties, List<String> scenarioIds) throws DirectoryOperationException;

    /**
     * Creates (create = true) or changes the objects within the given change list.
     */
    ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<ConfigurationScenario> configurationScenarios, ChangeListID changeListID, boolean create)
        throws DirectoryOperationException;

    /**
     * Deletes the objects with the given IDs within the given change list.
     */
    ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<String> scenarioIds, ChangeListID changeListID)
        throws DirectoryOperationException;

}
