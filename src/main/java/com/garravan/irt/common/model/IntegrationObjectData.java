package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.Platform;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Platform specific data of an integration object (CPI artifact, PI/PO scenario object...).
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class IntegrationObjectData extends AbstractEntity {

    /**
     * @return the name under which the object is shown
     */
    public abstract String getTitle();
}
