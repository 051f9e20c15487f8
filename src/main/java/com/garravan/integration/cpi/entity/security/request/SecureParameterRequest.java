/*
 * Request for a secure parameter; its toString leaves out the value and, without callSuper, the
 * inherited name and description.
 */
package com.garravan.integration.cpi.entity.security.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class SecureParameterRequest extends SecurityContentRequest {

    @ToString.Exclude
    private String secureParam;
}
