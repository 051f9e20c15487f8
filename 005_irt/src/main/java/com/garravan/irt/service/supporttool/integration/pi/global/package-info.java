/**
 * Sets the Global XML namespace as the default for elements in this package, including the
 * StandardMessageFault root.
 */
@XmlSchema(namespace = "http://sap.com/xi/BASIS/Global")
package com.garravan.irt.service.supporttool.integration.pi.global;

import jakarta.xml.bind.annotation.XmlSchema;
