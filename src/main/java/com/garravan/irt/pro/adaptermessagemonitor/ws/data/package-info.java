/**
 * Message data types of the adapter message monitoring service (parties, interfaces, audit log).
 */
@XmlSchema(namespace = "urn:com.sap.aii.mdt.api.data", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
