package com.garravan.irt.pro.adaptermessagemonitor.ws.exception;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry for this package; BaseException has no fields, so its element is always empty.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new BaseException object.
     *
     * @return a new {@link BaseException } instance
     */
    public BaseException createBaseException() {
        return new BaseException();
    }

}
