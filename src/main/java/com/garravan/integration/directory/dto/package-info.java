/**
 * Types in this package marshal to and from this XML namespace by default.
 */
@XmlSchema(namespace = "http://sap.com/xi/BASIS")
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlSchema;
