/*
 * Metadata for one CPI iFlow configuration parameter: its data type, description, security content
 * reference type and inheritance flags. Its parameter key combines the metadata type name with the
 * parameter name. Jackson writes the properties in the order given by JsonPropertyOrder.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@JsonPropertyOrder(value = {
    "type", "parameterName", "parameterKey",
    "inheritFromSource", "inheritFromTarget",
    "dataType", "description", "securityContentReferenceType", "securityContentReferenceTypeCalculatedAutomatically"
})
public class CpiIflowTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    private String dataType;

    // Description is excluded from equals and hashCode, so two parameters that differ only in
    // description compare equal.
    @EqualsAndHashCode.Exclude
    private String description;

    // Defaults to NONE when no reference type is set.
    private SecurityContentReferenceType securityContentReferenceType = SecurityContentReferenceType.NONE;

    private boolean securityContentReferenceTypeCalculatedAutomatically;

    private boolean inheritFromTarget;

    public CpiIflowTransportConfigurationParameterMetadata(String parameterName) {
        super(parameterName, true);
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return TransportConfigurationParameterMetadataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    // The key has the form type|name. For example, a parameter named timeout gives
    // CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA|timeout.
    @Override
    public String getParameterKey() {
        return String.format(
            "%s|%s",
            getType().name(),
            parameterName
        );
    }

    // JsonIgnore(false) marks this property as not ignored, so Jackson serializes and reads
    // inheritFromTarget for this class.
    @Override
    @JsonIgnore(false)
    public boolean isInheritFromTarget() {
        return inheritFromTarget;
    }

    @Override
    @JsonIgnore(false)
    public void setInheritFromTarget(boolean inheritFromTarget) {
        this.inheritFromTarget = inheritFromTarget;
    }

    // Prints only the key and the flags. Data type and description are left out.
    @Override
    public String toString() {
        return String.format(
            "{parameterKey=%s, inheritFromSource=%s, inheritFromTarget=%s, securityContentReferenceType=%s}",
            getParameterKey(), isInheritFromSource(), isInheritFromTarget(), getSecurityContentReferenceType()
        );
    }
}
