/*
 * Maps the two activation states one to one onto their XML strings. value() and fromValue()
 * convert between a constant and its schema text.
 */
package com.garravan.irt.pro.channeladminservlet.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActivationStateType.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;simpleType name="ActivationStateType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="STARTED"/>
 *     &lt;enumeration value="STOPPED"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "ActivationStateType")
@XmlEnum
public enum ActivationStateType {

    STARTED,
    STOPPED;

    /**
     * The schema text equals the constant name; for example, STARTED gives "STARTED".
     */
    public String value() {
        return name();
    }

    /**
     * valueOf matches exactly and is case-sensitive. "started" or any other unknown text throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static ActivationStateType fromValue(String v) {
        return valueOf(v);
    }

}
