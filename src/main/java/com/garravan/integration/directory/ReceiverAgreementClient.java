package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Client of the Integration Directory ReceiverAgreementIn service.
 */
public interface ReceiverAgreementClient {

    /**
     * Returns the IDs of the receiver agreement objects matching the given ID; null matches all.
     */
    List<MessageHeaderID> query(ConnectionProperties properties, MessageHeaderID messageHeaderID) throws DirectoryOperationException;

    /**
     * Reads the receiver agreement objects with the given IDs in the user's read context.
     */
    List<ReceiverAgreement> read(ConnectionProperties properties, List<MessageHeaderID> agreementsIds) throws DirectoryOperationException;

    /**
     * Creates (create = true) or changes the objects within the given change list.
     */
    ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties properties, List<ReceiverAgreement> receiverAgreements, ChangeListID changeListID, boolean create)
        throws DirectoryOperationException;

    /**
     * Deletes the objects with the given IDs within the given change list.
     */
    ConfigurationObjectModifyOut delete(ConnectionProperties properties, List<MessageHeaderID> agreementsIds, ChangeListID changeListID)
        throws DirectoryOperationException;

}
