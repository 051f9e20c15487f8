/*
 * JAXB-bound advanced settings with one repeated Logging element; with field access, JAXB fills
 * the list field directly and callers edit it through the list getLogging returns.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for AdvancedSettings complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdvancedSettings", propOrder = {
        "logging"
})
public class AdvancedSettings implements Serializable {

    /**
     * Message versions kept by the PI message log, one property per processing stage (BI, VI, MS,
     * AM, VO): the Name is the stage and the Value "1" logs it, as in the global
     * xiadapter.logger.conf.
     */
    @XmlElement(name = "Logging")
    protected List<GenericProperty> logging;

    /**
     * Returns the live list of logging entries, created on first use; there is no setter.
     */
    public List<GenericProperty> getLogging() {
        // Unmarshalling XML without Logging elements leaves the field null, so this check builds
        // an empty list on the first call and the getter never returns null.
        if (logging == null) {
            logging = new ArrayList<>();
        }
        return this.logging;
    }
}
