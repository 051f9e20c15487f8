/*
 * Each call to newInstance builds a new factory with TransformerFactory.newDefaultInstance, which
 * skips the usual provider lookup, and sets the two external-access attributes on it before
 * returning it.
 */
package com.garravan.commons;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;

/**
 * Gives the JDK's built-in transformer factory, whatever other XSLT implementation (such as
 * Saxon) is on the classpath. The built-in one understands the "indent-number" attribute used for
 * pretty printing. External DTDs and stylesheets are not fetched.
 */
public final class XmlTransformerFactory {

    private XmlTransformerFactory() {
    }

    public static TransformerFactory newInstance() {
        // A fresh factory per call means attributes a caller sets later never affect other
        // callers.
        TransformerFactory transformerFactory = TransformerFactory.newDefaultInstance();
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return transformerFactory;
    }
}
