package com.garravan.irt.pro.channeladminservlet.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DirectionType.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;simpleType name="DirectionType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="INBOUND"/>
 *     &lt;enumeration value="OUTBOUND"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "DirectionType")
@XmlEnum
public enum DirectionType {

    INBOUND,
    OUTBOUND;

    public String value() {
        return name();
    }

    /**
     * Case-sensitive. "inbound" or unlisted text throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static DirectionType fromValue(String v) {
        return valueOf(v);
    }

}
