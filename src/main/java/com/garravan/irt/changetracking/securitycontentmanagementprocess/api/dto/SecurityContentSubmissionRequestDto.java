/*
 * Base for create and update requests, adding a description and the credential to the common
 * fields. Jackson reads the existing objectType property to choose the subclass. Because visible
 * is true, the same value is also set on the objectType field, so the validator sees it.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Create or update request; the JSON objectType picks the concrete kind. credential is the
 * encrypted secret kept with the tracked object.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "objectType", visible = true)
@JsonSubTypes({
    // Each name is compared with the objectType text of the JSON. For example, "SECURE_PARAMETER"
    // yields a SecureParameterRequestDto. The deletion request is not listed, so it is never
    // produced from this type.
    @JsonSubTypes.Type(value = UserCredentialsRequestDto.class, name = "USER_CREDENTIALS"),
    @JsonSubTypes.Type(value = OAuth2ClientCredentialsRequestDto.class, name = "OAUTH2_CLIENT_CREDENTIALS"),
    @JsonSubTypes.Type(value = SecureParameterRequestDto.class, name = "SECURE_PARAMETER")
})
public abstract class SecurityContentSubmissionRequestDto extends SecurityContentRequestDto {

    private String description;
    @ToString.Exclude
    private String credential;
}
