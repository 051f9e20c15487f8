package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Client of the Integration Directory CommunicationChannelIn service.
 */
public interface CommunicationChannelClient {

    /**
     * Returns the IDs of the channels matching the given ID (blank parts match all); null matches all.
     */
    List<CommunicationChannelID> query(ConnectionProperties properties, CommunicationChannelID communicationChannelID) throws DirectoryOperationException;

    /**
     * Reads the channels with the given IDs in the user's read context (passwords are not returned).
     */
    List<CommunicationChannel> read(ConnectionProperties properties, List<CommunicationChannelID> communicationChannelIDs) throws DirectoryOperationException;

    /**
     * Creates (create = true) or changes the channels within the given change list.
     */
    ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<CommunicationChannel> communicationChannels, ChangeListID changeListID, boolean create)
        throws DirectoryOperationException;
}
