/**
 * Types of the recording web service of the agent component deployed on the PI/PO system.
 */
@XmlSchema(namespace = "urn:garravan:irt:agentcomponent:recording", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
