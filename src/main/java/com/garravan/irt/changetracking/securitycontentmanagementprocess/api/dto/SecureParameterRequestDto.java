/*
 * Create/update payload for a single secure parameter, chosen when the JSON objectType is
 * SECURE_PARAMETER. The value is excluded from toString.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class SecureParameterRequestDto extends SecurityContentSubmissionRequestDto {
    @ToString.Exclude
    private String secureParam;
}
