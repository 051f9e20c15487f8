/**
 * Puts this package's types in the esiext namespace and namespace-qualifies their local elements.
 */
@XmlSchema(namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws.esiext", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.esiextserver;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
