package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class UserShortInfo implements Serializable {
    private String name;
    private String organizationId;

    public static UserShortInfo create(AuthorizedUser authorizedUser) {
        UserShortInfo userShortInfo = new UserShortInfo();
        userShortInfo.setName(authorizedUser.getName());
        userShortInfo.setOrganizationId(authorizedUser.getOrganizationId());
        return userShortInfo;
    }
}
