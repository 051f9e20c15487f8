/*
 * Create/update payload for user credentials, chosen when the JSON objectType is USER_CREDENTIALS.
 * The password is excluded from toString.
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
public class UserCredentialsRequestDto extends SecurityContentSubmissionRequestDto {
    private String kind;
    private String user;
    @ToString.Exclude
    private String password;
    private String companyId;
}
