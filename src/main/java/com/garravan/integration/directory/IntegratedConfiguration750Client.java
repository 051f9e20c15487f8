package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Client of the Integration Directory IntegratedConfiguration750In service (PI 7.5 integrated configurations).
 */
public interface IntegratedConfiguration750Client {

    /**
     * Returns the IDs of the integrated configuration objects matching the given ID; null matches all.
     */
    List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID messageHeaderID) throws DirectoryOperationException;

    /**
     * Reads the integrated configuration objects with the given IDs in the user's read context.
     */
    List<IntegratedConfiguration750> read(ConnectionProperties properties, List<MessageHeaderID> icoIds) throws DirectoryOperationException;

    /**
     * Creates (create = true) or changes the objects within the given change list.
     */
    ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<IntegratedConfiguration750> integratedConfiguration750s, ChangeListID changeListID, boolean create)
        throws DirectoryOperationException;

    /**
     * Tells whether the IntegratedConfiguration750In service is deployed on the system.
     */
    boolean isServiceAvailable(ConnectionProperties properties);

}
