/*
 * One comparison in a condition: an operator token applied to the values of a left and a right
 * Extractor, bound to the AtomicCondition XML type with elements written in the order operator,
 * left, right.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>Java class for AtomicCondition complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AtomicCondition", propOrder = {
        "operator",
        "leftExtractor",
        "rightExtractor"
})
public class AtomicCondition implements Serializable {

    // CollapsedStringAdapter trims the token and collapses inner runs of whitespace to one space
    // on unmarshal, so a padded operator read from XML equals its plain form.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Operator")
    @XmlSchemaType(name = "token")
    protected String operator;
    // Both extractors are optional; a null one is left out of the marshalled XML rather than
    // written as an empty element.
    @XmlElement(name = "LeftExtractor")
    protected Extractor leftExtractor;
    @XmlElement(name = "RightExtractor")
    protected Extractor rightExtractor;

    public String getOperator() {
        return operator;
    }

    public void setOperator(String value) {
        this.operator = value;
    }

    public Extractor getLeftExtractor() {
        return leftExtractor;
    }

    public void setLeftExtractor(Extractor value) {
        this.leftExtractor = value;
    }

    public Extractor getRightExtractor() {
        return rightExtractor;
    }

    public void setRightExtractor(Extractor value) {
        this.rightExtractor = value;
    }

}
