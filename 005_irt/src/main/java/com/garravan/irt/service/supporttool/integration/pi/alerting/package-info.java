/**
 * Sets the alerting XML namespace as the default for elements bound by classes in this package.
 */
@XmlSchema(namespace = "http://sap.com/xi/BASIS/alerting")
package com.garravan.irt.service.supporttool.integration.pi.alerting;

import jakarta.xml.bind.annotation.XmlSchema;
