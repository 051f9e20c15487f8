package com.garravan.irt.pro.channeladminservlet.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AutomationStateType.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;simpleType name="AutomationStateType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="MANUAL"/>
 *     &lt;enumeration value="SCHEDULER"/>
 *     &lt;enumeration value="WEBSERVICE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "AutomationStateType")
@XmlEnum
public enum AutomationStateType {

    MANUAL,
    SCHEDULER,
    WEBSERVICE;

    /**
     * Returns the XML text, which is always identical to the constant name.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive. "manual" or any unlisted text throws IllegalArgumentException, and null
     * throws NullPointerException.
     */
    public static AutomationStateType fromValue(String v) {
        return valueOf(v);
    }

}
