/**
 * Request and response elements of the AdapterMessageMonitoringVi SOAP operations. Response
 * fields marked namespace = "" stay unqualified.
 */
@XmlSchema(namespace = "urn:AdapterMessageMonitoringVi", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
