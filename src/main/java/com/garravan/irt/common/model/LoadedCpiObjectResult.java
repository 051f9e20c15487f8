/*
 * Serializable wrapper that carries one loaded CPI object model as a result; the model is null
 * when the no-argument constructor is used.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class LoadedCpiObjectResult implements Serializable {
    private CpiObjectModel cpiObjectModel;
}
