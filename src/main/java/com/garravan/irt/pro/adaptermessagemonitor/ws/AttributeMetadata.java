package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeMetadata complex type. No caller reads its content, so no fields are bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeMetadata")
public class AttributeMetadata {
}
