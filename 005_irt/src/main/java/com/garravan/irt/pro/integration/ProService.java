/*
 * Reads integrated configuration data from a directory service through one of two client variants:
 * the 750 client when its isServiceAvailable check passes for the given connection, otherwise the
 * plain client. readIntegratedConfigurations fetches configurations for given header IDs and turns
 * either result type into a CommonIntegratedConfiguration list. getIntegratedConfigurationList
 * lists the header IDs themselves. All seven directory clients are handed to subclasses through
 * protected final fields, but only the two integrated configuration clients are used here.
 */
package com.garravan.irt.pro.integration;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.ExceptionHandler;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Lombok generates one constructor that takes all seven clients in field declaration order, so
 * reordering the fields changes the argument order that subclasses must pass to super.
 */
@AllArgsConstructor
@Slf4j
public abstract class ProService {

    protected final IntegratedConfigurationClient integratedConfigurationClient;
    protected final IntegratedConfiguration750Client integratedConfiguration750Client;
    protected final SenderAgreementClient senderAgreementClient;
    protected final ReceiverAgreementClient receiverAgreementClient;
    protected final CommunicationChannelClient communicationChannelClient;
    protected final BusinessComponentClient businessComponentClient;
    protected final ChangeListClient changeListClient;

    protected List<CommonIntegratedConfiguration> readIntegratedConfigurations(ConnectionProperties connectionProperties,
                                                                               List<MessageHeaderID> messageHeaderIDs) throws DirectoryOperationException {
        List<CommonIntegratedConfiguration> commonIntegratedConfigurations;
        // Availability is checked again on every call, so the choice of client can differ between
        // calls if the service state changes. A DirectoryOperationException from either read
        // reaches the caller unwrapped.
        if (integratedConfiguration750Client.isServiceAvailable(connectionProperties)) {

            List<IntegratedConfiguration750> integratedConfiguration750List = integratedConfiguration750Client.read(connectionProperties, messageHeaderIDs);
            // Both branches end in the same CommonIntegratedConfiguration list, so callers cannot
            // tell which client answered.
            commonIntegratedConfigurations = CommonIntegratedConfiguration.createFromListOfIntegratedConfiguration750(integratedConfiguration750List);
        } else {

            List<IntegratedConfiguration> integratedConfigurationList = integratedConfigurationClient.read(connectionProperties, messageHeaderIDs);
            commonIntegratedConfigurations = CommonIntegratedConfiguration.createFromListOfIntegratedConfiguration(integratedConfigurationList);
        }
        return commonIntegratedConfigurations;
    }

    /**
     * Returns header IDs in the form that readIntegratedConfigurations accepts, so the result can
     * be passed straight back to it.
     */
    protected List<MessageHeaderID> getIntegratedConfigurationList(ConnectionProperties connectionProperties) {
        try {
            if (integratedConfiguration750Client.isServiceAvailable(connectionProperties)) {
                return integratedConfiguration750Client.query(connectionProperties, null);
            } else {
                return integratedConfigurationClient.query(connectionProperties, null);
            }
        } catch (DirectoryOperationException ex) {
            // Unlike readIntegratedConfigurations, this method turns the checked
            // DirectoryOperationException into an unchecked RuntimeException. Its message comes
            // from ExceptionHandler with the given prefix, and the original exception is kept as
            // the cause.
            throw new RuntimeException(ExceptionHandler.handleDirectoryOperationException(ex,
                    "Error occurred while querying integrated configurations:"), ex);
        }
    }
}
