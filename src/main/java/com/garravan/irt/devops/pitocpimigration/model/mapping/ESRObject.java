/*
 * Serializable value bean naming an ESR object. No equals is generated, so two instances with
 * equal fields still compare unequal.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An ESR (Enterprise Services Repository) design object: name, namespace and software component.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ESRObject implements Serializable {

    private String name;
    private String namespace;
    private String swcName;
}
