package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for AdvancedSettings complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdvancedSettings")
public class AdvancedSettings implements Serializable {

}
