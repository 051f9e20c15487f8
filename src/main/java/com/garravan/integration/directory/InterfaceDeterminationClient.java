package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.List;

/**
 * Client of the Integration Directory InterfaceDeterminationIn service.
 */
public interface InterfaceDeterminationClient {

    /**
     * Reads the interface determinations with the given IDs in the user's read context.
     */
    List<InterfaceDetermination> read(ConnectionProperties properties, List<MessageHeaderID> interfaceDeterminationIds) throws DirectoryOperationException;

}
