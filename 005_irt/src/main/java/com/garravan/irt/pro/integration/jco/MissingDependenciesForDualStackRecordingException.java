/*
 * Builds the error message for the case where the JCo library is missing. The message states the
 * current loader.path system property value, or that the property is unset, and tells where to
 * obtain the library.
 */
package com.garravan.irt.pro.integration.jco;

import com.garravan.irt.common.exception.ApplicationException;

public class MissingDependenciesForDualStackRecordingException extends ApplicationException {

    public MissingDependenciesForDualStackRecordingException() {
        super("Dual stack recording functionality is not available because JCo library is missing.\n" +
                "It must be added to the external libraries folder which is defined by '-Dloader.path=<path to libs folder>' VM parameter: " +
                (
                        System.getProperty("loader.path") != null ?
                                String.format("The current value of 'loader.path' property is '%s'.\n", System.getProperty("loader.path"))
                                : "'loader.path' property is not defined.\n"
                ) +
                "You can download it from https://support.sap.com/en/product/connectors/jco.html"
        );
    }
}
