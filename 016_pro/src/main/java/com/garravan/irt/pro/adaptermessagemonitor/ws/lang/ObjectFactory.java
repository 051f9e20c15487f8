package com.garravan.irt.pro.adaptermessagemonitor.ws.lang;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * Inside this package the simple name Comparable means the local class, not java.lang.Comparable.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new Comparable object.
     *
     * @return a new {@link Comparable } instance
     */
    public Comparable createComparable() {
        return new Comparable();
    }

    public ArrayOfString createArrayOfString() {
        return new ArrayOfString();
    }
}
