package com.garravan.irt.pro.channeladminservlet.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ChannelsType.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ChannelsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Channels">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Channel" maxOccurs="unbounded" type="{}ChannelType"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChannelsType", propOrder = {
        "channels"
})
public class ChannelsType {

    // Required in the schema, but null when the Channels element is missing from the response.
    @XmlElement(name = "Channels", required = true)
    protected ChannelsType.Channels channels;

    /**
     * Gets the value of the channels property.
     *
     * @return possible object is {@link ChannelsType.Channels }
     *
     */
    public ChannelsType.Channels getChannels() {
        // May return null, and the client calls getChannel() on the result without a check.
        return channels;
    }

    /**
     * Sets the value of the channels property.
     *
     * @param value allowed object is {@link ChannelsType.Channels }
     *
     */
    public void setChannels(ChannelsType.Channels value) {
        this.channels = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="Channel" maxOccurs="unbounded" type="{}ChannelType"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "channel"
    })
    public static class Channels {

        // Holds every Channel element in document order. The schema demands at least one, but
        // without validation an empty Channels element just gives an empty list.
        @XmlElement(name = "Channel", required = true)
        protected List<ChannelType> channel;

        /**
         * Gets the value of the channel property.
         *
         * <p>This accessor method returns a reference to the live list, not a snapshot.
         * Therefore any modification you make to the returned list will be present
         * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the channel property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getChannel().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link ChannelType }
         *
         *
         */
        public List<ChannelType> getChannel() {
            // Lazy creation means the getter never returns null, even when the field was never
            // filled.
            if (channel == null) {
                channel = new ArrayList<ChannelType>();
            }
            // Returns the live list, so callers that change it also change this parsed result.
            return this.channel;
        }

    }

}
