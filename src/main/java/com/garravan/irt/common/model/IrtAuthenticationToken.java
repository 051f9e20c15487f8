package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.AccountType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class IrtAuthenticationToken extends AbstractEntity {
    private String organizationId;
    private AccountType accountType;
}
