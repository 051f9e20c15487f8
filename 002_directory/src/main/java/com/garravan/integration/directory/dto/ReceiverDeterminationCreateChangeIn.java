package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverDeterminationCreateChangeIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationCreateChangeIn", propOrder = {
        "changeListID",
        "receiverDetermination"
})
public class ReceiverDeterminationCreateChangeIn {

    // On unmarshal, leading and trailing whitespace is trimmed and inner runs are collapsed, so "
    // CL   1 " becomes "CL 1". A value passed to the setter is written out unchanged. propOrder
    // puts ChangeListID before all ReceiverDetermination elements.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    @XmlElement(name = "ReceiverDetermination")
    protected List<RestrictedReceiverDetermination> receiverDetermination;

    /**
     * Gets the value of the changeListID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getChangeListID() {
        return changeListID;
    }

    /**
     * Sets the value of the changeListID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setChangeListID(String value) {
        this.changeListID = value;
    }

    /**
     * Gets the value of the receiverDetermination property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiverDetermination property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReceiverDetermination().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RestrictedReceiverDetermination }
     */
    public List<RestrictedReceiverDetermination> getReceiverDetermination() {
        // Holds RestrictedReceiverDetermination entries, not the ReceiverDetermination type that
        // read responses return. The list is created on first call, so this never returns null and
        // entries can be added in place.
        if (receiverDetermination == null) {
            receiverDetermination = new ArrayList<>();
        }
        return this.receiverDetermination;
    }

}
