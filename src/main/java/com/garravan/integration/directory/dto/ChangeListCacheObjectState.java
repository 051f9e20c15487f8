package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for ChangeListCacheObjectState complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeListCacheObjectState")
public class ChangeListCacheObjectState implements Serializable {

}
