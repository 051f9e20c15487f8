/*
 * Mutable request for saving a migration template, carrying a name, channel direction, adapter
 * type, cloud connector availability and XSLT payload, plus an id that validate() never checks, so
 * it may stay null.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.CloudConnectorAvailability;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class SaveMigrationTemplateRequest {
    private String id;
    private String name;
    private CommunicationChannelDirection direction;
    private AdapterType adapterType;
    private String xsltPayload;
    private CloudConnectorAvailability cloudConnectorAvailability;

    public void validate() {
        // The chain registers every failed check and throws only at the end, so a request missing
        // several fields is rejected once with all of them. Name and XSLT must be non-blank, and
        // the three enum fields must be non-null.
        Validator.requestValidator(true)
            .requireStringIsNotBlank(this.name, "Name can't be empty")
            .requireObjectIsNotNull(this.direction, "Direction can't be null")
            .requireObjectIsNotNull(this.adapterType, "Adapter Type can't be null")
            .requireObjectIsNotNull(this.cloudConnectorAvailability, "Enable Cloud Connector can't be null")
            .requireStringIsNotBlank(this.xsltPayload, "XSLT Template can't be empty")
            .throwIfAtLeastOneErrorRegistered();
    }
}
