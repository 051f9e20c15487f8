/*
 * Immutable bean carrying everything an extractor needs for one SOAP call.
 */
package com.garravan.integration.directory.util;

import com.garravan.integration.common.entity.ConnectionProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One SOAP call to make: the payload to marshal, the expected response type, the connection of
 * the target system and the service path appended to its host and port.
 *
 * @param <REQ> request payload type, usually a JAXBElement wrapping the request bean
 * @param <RES> response type the payload is unwrapped to
 */
@Getter
@AllArgsConstructor
public class WebServiceRequest<REQ, RES> {

    /**
     * Lombok's all-args constructor takes the fields in this declared order: payload, response
     * class, properties, path. Every new WebServiceRequest call in the clients relies on that
     * order, so reordering the fields breaks them.
     */
    private final REQ requestPayload;

    private final Class<RES> responseClass;

    private final ConnectionProperties properties;

    private final String servicePath;

}
