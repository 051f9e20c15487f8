/**
 * Sets the default XML namespace for this package's JAXB types, and qualifies their element names
 * with it unless an element names its own namespace.
 */
@XmlSchema(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
