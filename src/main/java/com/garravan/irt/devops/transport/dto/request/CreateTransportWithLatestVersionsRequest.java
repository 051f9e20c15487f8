/*
 * Request body that carries only the id of the transport to replace, with Lombok getters, setters
 * and a no-argument constructor for binding.
 */
package com.garravan.irt.devops.transport.dto.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Replaces an active transport by a new one holding the latest versions of its objects.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CreateTransportWithLatestVersionsRequest implements Serializable {

    private String transportId;
}
