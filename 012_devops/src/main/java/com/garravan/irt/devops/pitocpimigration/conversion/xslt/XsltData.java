/*
 * Holds one XSLT migration template: its identifier, name, payload bytes and an optional
 * cloud-connector flag, with Lombok accessors and a four-argument of factory.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor(staticName = "of")
@ToString
public class XsltData {

    private String migrationTemplateId;

    private String migrationTemplateName;

    private byte[] xsltPayload;

    /**
     * Boxed so it can be null; both shorter of overloads pass null here.
     */
    private Boolean useCloudConnector;

    public static XsltData of(String migrationTemplateId, String migrationTemplateName, byte[] xsltPayload) {
        return XsltData.of(migrationTemplateId, migrationTemplateName, xsltPayload, null);
    }

    @Deprecated
    public static XsltData of(String migrationTemplateName, byte[] xsltPayload) {
        return XsltData.of(null, migrationTemplateName, xsltPayload, null);
    }
}
