/*
 * Lets callers handle integrated configurations from either directory DTO type through one list
 * type. The two static factories wrap each element of a list and set only the field that matches
 * the list type. A caller tells the source apart by which getter returns non-null.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * One integrated configuration read through either directory API: exactly one of the two fields
 * is set, depending on which service answered.
 */
@Getter
public class CommonIntegratedConfiguration {

    private final IntegratedConfiguration integratedConfiguration;
    private final IntegratedConfiguration750 integratedConfiguration750;

    /**
     * Private, so the factories are the only way to build an instance and the one-field-set rule
     * always holds.
     */
    private CommonIntegratedConfiguration(IntegratedConfiguration integratedConfiguration, IntegratedConfiguration750 integratedConfiguration750) {
        this.integratedConfiguration = integratedConfiguration;
        this.integratedConfiguration750 = integratedConfiguration750;
    }

    /**
     * A null list gives an empty list; the order is kept.
     */
    public static List<CommonIntegratedConfiguration> createFromListOfIntegratedConfiguration(List<IntegratedConfiguration> integratedConfigurations) {
        List<CommonIntegratedConfiguration> result = new ArrayList<>();
        if (integratedConfigurations != null) {
            for (IntegratedConfiguration integratedConfiguration : integratedConfigurations) {
                result.add(new CommonIntegratedConfiguration(integratedConfiguration, null));
            }
        }
        return result;
    }

    /**
     * Works like the method above but for the 750 type: a null list gives an empty list, the order
     * is kept, and only integratedConfiguration750 is set.
     */
    public static List<CommonIntegratedConfiguration> createFromListOfIntegratedConfiguration750(List<IntegratedConfiguration750> integratedConfigurations) {
        List<CommonIntegratedConfiguration> result = new ArrayList<>();
        if (integratedConfigurations != null) {
            for (IntegratedConfiguration750 integratedConfiguration750 : integratedConfigurations) {
                result.add(new CommonIntegratedConfiguration(null, integratedConfiguration750));
            }
        }
        return result;
    }
}
