/*
 * MapStruct mapper from public v1 types to internal ones; INSTANCE resolves the implementation
 * once, when the interface is initialized, so callers need no Spring injection.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps the public v1 integration object types to the internal ones. INSTANCE is obtained without
 * a dependency injection container.
 */
@Mapper
public interface IntegrationObjectStructMapperV1 {

    IntegrationObjectStructMapperV1 INSTANCE = Mappers.getMapper(IntegrationObjectStructMapperV1.class);

    MessageHeaderID messageHeaderIDV1ToMessageHeaderID(MessageHeaderIDV1 messageHeaderIDV1);
}
