package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.exception.DirectoryOperationException;

/**
 * Client of the Integration Directory ChangeListIn service.
 */
public interface ChangeListClient {

    /**
     * Creates a change list with the given name and description.
     */
    ChangeListID create(ConnectionProperties properties, String name, String description) throws DirectoryOperationException;

    /**
     * Activates the change list, making its objects active in the Integration Directory.
     */
    void activate(ConnectionProperties properties, ChangeListID changeListID) throws DirectoryOperationException;
}
