package com.garravan.irt.pro.channeladminservlet.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ChannelStateType.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;simpleType name="ChannelStateType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ERROR"/>
 *     &lt;enumeration value="OK"/>
 *     &lt;enumeration value="INACTIVE"/>
 *     &lt;enumeration value="UNKNOWN"/>
 *     &lt;enumeration value="UNREGISTERED"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "ChannelStateType")
@XmlEnum
public enum ChannelStateType {

    ERROR,
    OK,
    INACTIVE,
    UNKNOWN,
    UNREGISTERED;

    /**
     * Returns the XML text, which is always identical to the constant name.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive. "ok" or any unlisted text throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static ChannelStateType fromValue(String v) {
        return valueOf(v);
    }

}
