/**
 * Base types of the extension data and filters of the adapter message monitoring service.
 */
@XmlSchema(namespace = "urn:com.sap.aii.mdt.api.data.esiext", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.esiextdata;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
