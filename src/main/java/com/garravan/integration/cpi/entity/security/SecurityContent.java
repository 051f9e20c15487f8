/*
 * Holds a deployed security content object's name, kind, description, deployment audit fields and
 * status. It has no Jackson annotations, so any JSON binding uses the lowercase field names as
 * they stand.
 */
package com.garravan.integration.cpi.entity.security;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A deployed security content object (user credentials, OAuth2 client credentials, secure
 * parameter).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class SecurityContent implements Serializable {

    private String name;
    private String kind;
    private String description;
    private String deployedBy;
    private Date deployedOn;
    private String status;
}
