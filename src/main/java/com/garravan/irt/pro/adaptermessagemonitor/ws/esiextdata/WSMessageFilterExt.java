package com.garravan.irt.pro.adaptermessagemonitor.ws.esiextdata;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WSMessageFilterExt complex type. No caller reads its content, so no fields are bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WSMessageFilterExt")
public class WSMessageFilterExt {
}
