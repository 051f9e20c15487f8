package com.garravan.integration.directory.dto.global;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for LanguageCodeContextElements complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LanguageCodeContextElements")
public class LanguageCodeContextElements implements Serializable {

}
