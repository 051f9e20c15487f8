package com.garravan.irt.pro.channeladminservlet.dto;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the com.garravan.irt.pro.channeladminservlet.dto package.
 * <p>An ObjectFactory allows you to programmatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace URI means these root elements are expected unqualified, with no
     * namespace.
     */
    private final static QName _ErrorInformation_QNAME = new QName("", "ErrorInformation");
    /**
     * ChannelAdminResult and ChannelStatusResult both map to ChannelsType; only the root element
     * name differs.
     */
    private final static QName _ChannelAdminResult_QNAME = new QName("", "ChannelAdminResult");
    /**
     * Root name for the channel status reply. It binds to the same ChannelsType content as
     * ChannelAdminResult.
     */
    private final static QName _ChannelStatusResult_QNAME = new QName("", "ChannelStatusResult");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.garravan.irt.pro.channeladminservlet.dto
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ChannelType }
     *
     */
    public ChannelType createChannelType() {
        return new ChannelType();
    }

    /**
     * Create an instance of {@link ChannelType.AdminHistory }
     *
     */
    public ChannelType.AdminHistory createChannelTypeAdminHistory() {
        return new ChannelType.AdminHistory();
    }

    /**
     * Create an instance of {@link ChannelType.AdminHistory.AdminEntry }
     *
     */
    public ChannelType.AdminHistory.AdminEntry createChannelTypeAdminHistoryAdminEntry() {
        return new ChannelType.AdminHistory.AdminEntry();
    }

    /**
     * Create an instance of {@link ChannelType.AdminHistory.AdminEntry.AdminErrors }
     *
     */
    public ChannelType.AdminHistory.AdminEntry.AdminErrors createChannelTypeAdminHistoryAdminEntryAdminErrors() {
        return new ChannelType.AdminHistory.AdminEntry.AdminErrors();
    }

    /**
     * Create an instance of {@link ChannelType.ProcessLog }
     *
     */
    public ChannelType.ProcessLog createChannelTypeProcessLog() {
        return new ChannelType.ProcessLog();
    }

    /**
     * Create an instance of {@link ChannelsType }
     *
     */
    public ChannelsType createChannelsType() {
        return new ChannelsType();
    }

    /**
     * Create an instance of {@link ErrorInformationType }
     *
     */
    public ErrorInformationType createErrorInformationType() {
        return new ErrorInformationType();
    }

    /**
     * Create an instance of {@link ChannelType.AdminHistory.AdminEntry.AdminErrors.ErrorEntry }
     *
     */
    public ChannelType.AdminHistory.AdminEntry.AdminErrors.ErrorEntry createChannelTypeAdminHistoryAdminEntryAdminErrorsErrorEntry() {
        return new ChannelType.AdminHistory.AdminEntry.AdminErrors.ErrorEntry();
    }

    /**
     * Create an instance of {@link ChannelType.ProcessLog.LogEntry }
     *
     */
    public ChannelType.ProcessLog.LogEntry createChannelTypeProcessLogLogEntry() {
        return new ChannelType.ProcessLog.LogEntry();
    }

    /**
     * Create an instance of {@link ChannelsType.Channels }
     *
     */
    public ChannelsType.Channels createChannelsTypeChannels() {
        return new ChannelsType.Channels();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ErrorInformationType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "ErrorInformation")
    public JAXBElement<ErrorInformationType> createErrorInformation(ErrorInformationType value) {
        // A null scope marks ErrorInformation as a global root element, not one local to another
        // type.
        return new JAXBElement<ErrorInformationType>(_ErrorInformation_QNAME, ErrorInformationType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ChannelsType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "ChannelAdminResult")
    public JAXBElement<ChannelsType> createChannelAdminResult(ChannelsType value) {
        // Wraps a ChannelsType under the ChannelAdminResult root name. The value is passed through
        // as given.
        return new JAXBElement<ChannelsType>(_ChannelAdminResult_QNAME, ChannelsType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ChannelsType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "ChannelStatusResult")
    public JAXBElement<ChannelsType> createChannelStatusResult(ChannelsType value) {
        // Wraps a ChannelsType under the ChannelStatusResult root name. It shares the type with
        // ChannelAdminResult, so the name alone tells the two roots apart.
        return new JAXBElement<ChannelsType>(_ChannelStatusResult_QNAME, ChannelsType.class, null, value);
    }

}
