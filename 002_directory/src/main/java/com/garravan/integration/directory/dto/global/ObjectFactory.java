package com.garravan.integration.directory.dto.global;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each JAXBElement interface provided
 * by this package.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB creates this registry by reflection, so the public no-argument constructor has to stay.
     */
    public ObjectFactory() {
    }

    /**
     * @return LONGDescription
     */
    public LONGDescription createLONGDescription() {
        return new LONGDescription();
    }

    /**
     * @return Text
     */
    public Text createText() {
        return new Text();
    }

}
