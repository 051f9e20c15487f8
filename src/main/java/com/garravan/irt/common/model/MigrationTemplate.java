/*
 * A named XSLT template, stored as raw bytes, together with the cloud connector availability it
 * applies to; the bytes are left out of toString.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.CloudConnectorAvailability;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true, exclude = "xsltPayload")
@NoArgsConstructor
public class MigrationTemplate extends AbstractEntity {
    private String organizationId;
    private String name;
    private byte[] xsltPayload;
    private CloudConnectorAvailability cloudConnectorAvailability;
}
