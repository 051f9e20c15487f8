/**
 * Puts this package's schema types, such as Comparable, in the java.lang namespace.
 */
@XmlSchema(namespace = "urn:java.lang")
package com.garravan.irt.pro.adaptermessagemonitor.ws.lang;

import jakarta.xml.bind.annotation.XmlSchema;
