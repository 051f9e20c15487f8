/*
 * Base class holding the name and description that every security content request shares;
 * subclasses add their own fields and inherit these accessors.
 */
package com.garravan.integration.cpi.entity.security.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Common part of the requests that create or update security content objects.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class SecurityContentRequest implements Serializable {

    private String name;
    private String description;
}
