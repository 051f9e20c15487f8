package com.garravan.irt.pro.adaptermessagemonitor.ws;

import com.garravan.irt.pro.adaptermessagemonitor.ws.exception.BaseException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OperationFailedException complex type. No caller reads its content, so no fields are bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationFailedException")
public class OperationFailedException extends BaseException {
}
