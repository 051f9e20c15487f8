/**
 * Puts this package's schema types, BaseException among them, in the exception namespace.
 */
@XmlSchema(namespace = "urn:com.sap.exception")
package com.garravan.irt.pro.adaptermessagemonitor.ws.exception;

import jakarta.xml.bind.annotation.XmlSchema;
