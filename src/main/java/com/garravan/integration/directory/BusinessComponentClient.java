package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Client of the Integration Directory BusinessComponentIn service.
 */
public interface BusinessComponentClient {

    /**
     * Returns the IDs of the business component objects matching the given ID; null matches all.
     */
    List<CommunicationComponentID> query(ConnectionProperties properties, CommunicationComponentID componentID) throws DirectoryOperationException;

    /**
     * Reads the business component objects with the given IDs in the user's read context.
     */
    List<BusinessComponent> read(ConnectionProperties properties, List<CommunicationComponentID> componentIDs) throws DirectoryOperationException;

    /**
     * Creates (create = true) or changes the objects within the given change list.
     */
    ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<BusinessComponent> businessComponents, ChangeListID changeListID, boolean create)
        throws DirectoryOperationException;

    /**
     * Deletes the objects with the given IDs within the given change list.
     */
    ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<CommunicationComponentID> componentIDs, ChangeListID changeListID)
        throws DirectoryOperationException;

}
