/*
 * Request body for a new certificate: its name, its description and the certificate itself as a
 * String.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateCertificateRequest {

    private String name;
    private String description;
    private String certificate;
}
