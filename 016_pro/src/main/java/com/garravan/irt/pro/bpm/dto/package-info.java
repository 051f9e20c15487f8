/**
 * Sets the BPM facade namespace for the request, response and data types in this package.
 */
@XmlSchema(namespace = "http://api.facade.bpem.sap.com/")
package com.garravan.irt.pro.bpm.dto;

import jakarta.xml.bind.annotation.XmlSchema;
