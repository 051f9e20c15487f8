package com.garravan.integration.directory.dto;

import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.integration.directory.dto.global.LanguageCodeContextElements;
import com.garravan.integration.directory.dto.global.Text;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.garravan.integration.directory.dto package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _IntegratedConfigurationCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationCheckRequest");
    /**
     * The open-for-edit request and the delete request below both carry
     * IntegratedConfigurationDeleteOpenForEditIn. Only this QName tells the receiver which of the
     * two operations is meant.
     */
    private final static QName _IntegratedConfigurationOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationOpenForEditRequest");
    private final static QName _IntegratedConfigurationOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationOpenForEditResponse");
    private final static QName _IntegratedConfigurationCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationCreateRequest");
    private final static QName _IntegratedConfigurationReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationReadRequest");
    private final static QName _IntegratedConfigurationChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationChangeRequest");
    private final static QName _IntegratedConfigurationRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationRevertRequest");
    /**
     * This is the only response element here typed ConfigurationObjectModifyOut. Its name does not
     * tie it to one object kind, unlike the per-kind OpenForEdit, Read and Query responses.
     */
    private final static QName _ConfigurationObjectModifyResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationObjectModifyResponse");
    private final static QName _IntegratedConfigurationReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationReadResponse");
    /**
     * This element name matches the class name, so the same method name is used twice below: once
     * to build the bean and once to wrap it as this element.
     */
    private final static QName _LogMessageCollection_QNAME = new QName("http://sap.com/xi/BASIS", "LogMessageCollection");
    private final static QName _IntegratedConfigurationQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationQueryResponse");
    private final static QName _IntegratedConfigurationDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationDeleteRequest");
    private final static QName _IntegratedConfigurationQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationQueryRequest");
    /**
     * Six of the ChangeList request elements declared below carry a plain String rather than a
     * bean. ChangeListCreateRequest is the only ChangeList request with a structured payload.
     */
    private final static QName _ChangeListGetStateResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListGetStateResponse");
    private final static QName _ChangeListGetStateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListGetStateRequest");
    private final static QName _ChangeListGetCacheStateResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListGetCacheStateResponse");
    private final static QName _ChangeListCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListCreateRequest");
    private final static QName _ChangeListGetCacheStateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListGetCacheStateRequest");
    private final static QName _ChangeListCreateResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListCreateResponse");
    private final static QName _ChangeListCheckContentRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListCheckContentRequest");
    private final static QName _ChangeListRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListRevertRequest");
    private final static QName _ChangeListActivateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListActivateRequest");
    private final static QName _ChangeListGetObjectIdentifiersResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListGetObjectIdentifiersResponse");
    private final static QName _ChangeListGetObjectIdentifiersRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ChangeListGetObjectIdentifiersRequest");
    /**
     * From here each object kind repeats the same set of element names. Check and Revert share an
     * identifier-collection type, OpenForEdit and Delete share one request type, and Create and
     * Change share one type. Keep each group complete when editing, or a type will lose one of its
     * two element names.
     */
    private final static QName _CommunicationChannelReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelReadResponse");
    private final static QName _CommunicationChannelOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelOpenForEditResponse");
    private final static QName _CommunicationChannelOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelOpenForEditRequest");
    private final static QName _CommunicationChannelDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelDeleteRequest");
    private final static QName _CommunicationChannelCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelCreateRequest");
    private final static QName _CommunicationChannelCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelCheckRequest");
    private final static QName _CommunicationChannelQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelQueryResponse");
    private final static QName _CommunicationChannelRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelRevertRequest");
    private final static QName _CommunicationChannelReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelReadRequest");
    private final static QName _CommunicationChannelQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelQueryRequest");
    private final static QName _CommunicationChannelCreateFromTemplateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelCreateFromTemplateRequest");
    private final static QName _CommunicationChannelChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannelChangeRequest");
    private final static QName _CommunicationPartyReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyReadRequest");
    private final static QName _CommunicationPartyOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyOpenForEditResponse");
    private final static QName _CommunicationPartyQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyQueryResponse");
    private final static QName _CommunicationPartyCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyCreateRequest");
    private final static QName _CommunicationPartyChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyChangeRequest");
    private final static QName _CommunicationPartyReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyReadResponse");
    private final static QName _CommunicationPartyOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyOpenForEditRequest");
    private final static QName _CommunicationPartyCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyCheckRequest");
    private final static QName _CommunicationPartyRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyRevertRequest");
    private final static QName _CommunicationPartyDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyDeleteRequest");
    private final static QName _CommunicationPartyQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationPartyQueryRequest");
    private final static QName _BusinessComponentChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentChangeRequest");
    private final static QName _BusinessComponentQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentQueryResponse");
    private final static QName _BusinessComponentRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentRevertRequest");
    private final static QName _BusinessComponentQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentQueryRequest");
    private final static QName _BusinessComponentCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentCheckRequest");
    private final static QName _BusinessComponentDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentDeleteRequest");
    private final static QName _BusinessComponentOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentOpenForEditResponse");
    private final static QName _BusinessComponentCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentCreateRequest");
    private final static QName _BusinessComponentReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentReadRequest");
    private final static QName _BusinessComponentOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentOpenForEditRequest");
    private final static QName _BusinessComponentReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponentReadResponse");
    private final static QName _BusinessSystemReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemReadResponse");
    private final static QName _BusinessSystemOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemOpenForEditRequest");
    private final static QName _BusinessSystemRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemRevertRequest");
    private final static QName _BusinessSystemChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemChangeRequest");
    private final static QName _BusinessSystemOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemOpenForEditResponse");
    private final static QName _BusinessSystemDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemDeleteRequest");
    private final static QName _BusinessSystemReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemReadRequest");
    private final static QName _BusinessSystemCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemCheckRequest");
    private final static QName _BusinessSystemQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemQueryResponse");
    private final static QName _BusinessSystemCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemCreateRequest");
    private final static QName _BusinessSystemQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystemQueryRequest");
    private final static QName _ConfigurationScenarioReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioReadRequest");
    private final static QName _ConfigurationScenarioCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioCreateRequest");
    private final static QName _ConfigurationScenarioQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioQueryRequest");
    private final static QName _ConfigurationScenarioCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioCheckRequest");
    private final static QName _ConfigurationScenarioDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioDeleteRequest");
    private final static QName _ConfigurationScenarioOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioOpenForEditRequest");
    private final static QName _ConfigurationScenarioChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioChangeRequest");
    private final static QName _ConfigurationScenarioOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioOpenForEditResponse");
    private final static QName _ConfigurationScenarioRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioRevertRequest");
    private final static QName _ConfigurationScenarioQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioQueryResponse");
    private final static QName _ConfigurationScenarioReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenarioReadResponse");
    /**
     * These six constants name the objects themselves rather than a request or response. Among the
     * object kinds in this factory, only CommunicationChannel, IntegratedConfiguration,
     * CommunicationParty, BusinessComponent, BusinessSystem and ConfigurationScenario are declared
     * as standalone elements.
     */
    private final static QName _CommunicationChannel_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationChannel");
    private final static QName _IntegratedConfiguration_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration");
    private final static QName _CommunicationParty_QNAME = new QName("http://sap.com/xi/BASIS", "CommunicationParty");
    private final static QName _BusinessComponent_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessComponent");
    private final static QName _BusinessSystem_QNAME = new QName("http://sap.com/xi/BASIS", "BusinessSystem");
    private final static QName _ConfigurationScenario_QNAME = new QName("http://sap.com/xi/BASIS", "ConfigurationScenario");
    private final static QName _SenderAgreementCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementCheckRequest");
    private final static QName _SenderAgreementDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementDeleteRequest");
    private final static QName _SenderAgreementQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementQueryResponse");
    private final static QName _SenderAgreementOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementOpenForEditRequest");
    private final static QName _SenderAgreementOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementOpenForEditResponse");
    private final static QName _SenderAgreementReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementReadResponse");
    private final static QName _SenderAgreementChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementChangeRequest");
    private final static QName _SenderAgreementCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementCreateRequest");
    private final static QName _SenderAgreementRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementRevertRequest");
    private final static QName _SenderAgreementQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementQueryRequest");
    private final static QName _SenderAgreementReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "SenderAgreementReadRequest");
    private final static QName _ReceiverAgreementOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementOpenForEditResponse");
    private final static QName _ReceiverAgreementCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementCheckRequest");
    private final static QName _ReceiverAgreementOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementOpenForEditRequest");
    private final static QName _ReceiverAgreementRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementRevertRequest");
    private final static QName _ReceiverAgreementCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementCreateRequest");
    private final static QName _ReceiverAgreementReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementReadRequest");
    private final static QName _ReceiverAgreementQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementQueryRequest");
    private final static QName _ReceiverAgreementQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementQueryResponse");
    private final static QName _ReceiverAgreementChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementChangeRequest");
    private final static QName _ReceiverAgreementReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementReadResponse");
    private final static QName _ReceiverAgreementDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverAgreementDeleteRequest");
    /**
     * The 750 variant has only four element names in this factory: change, open-for-edit response,
     * read response and create. Change and create share the same payload type.
     */
    private final static QName _IntegratedConfiguration750ChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750ChangeRequest");
    private final static QName _IntegratedConfiguration750OpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750OpenForEditResponse");
    private final static QName _IntegratedConfiguration750ReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750ReadResponse");
    private final static QName _IntegratedConfiguration750CreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750CreateRequest");
    private final static QName _ReceiverDeterminationChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationChangeRequest");
    private final static QName _ReceiverDeterminationQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationQueryResponse");
    private final static QName _ReceiverDeterminationDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationDeleteRequest");
    private final static QName _ReceiverDeterminationRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationRevertRequest");
    private final static QName _ReceiverDeterminationReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationReadRequest");
    private final static QName _ReceiverDeterminationQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationQueryRequest");
    private final static QName _ReceiverDeterminationOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationOpenForEditRequest");
    private final static QName _ReceiverDeterminationCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationCheckRequest");
    private final static QName _ReceiverDeterminationOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationOpenForEditResponse");
    private final static QName _ReceiverDeterminationReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationReadResponse");
    private final static QName _ReceiverDeterminationCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "ReceiverDeterminationCreateRequest");
    private final static QName _InterfaceDeterminationDeleteRequest_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationDeleteRequest");
    private final static QName _InterfaceDeterminationChangeRequest_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationChangeRequest");
    private final static QName _InterfaceDeterminationReadResponse_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationReadResponse");
    private final static QName _InterfaceDeterminationReadRequest_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationReadRequest");
    private final static QName _InterfaceDeterminationCheckRequest_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationCheckRequest");
    private final static QName _InterfaceDeterminationOpenForEditResponse_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationOpenForEditResponse");
    private final static QName _InterfaceDeterminationOpenForEditRequest_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationOpenForEditRequest");
    private final static QName _InterfaceDeterminationRevertRequest_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationRevertRequest");
    private final static QName _InterfaceDeterminationQueryRequest_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationQueryRequest");
    private final static QName _InterfaceDeterminationQueryResponse_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationQueryResponse");
    private final static QName _InterfaceDeterminationCreateRequest_QNAME = new QName("http://sap.com/xi/BASIS", "InterfaceDeterminationCreateRequest");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.garravan.integration.directory.dto
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link IntegratedConfigurationIdentifierCollection }
     * 
     */
    public IntegratedConfigurationIdentifierCollection createIntegratedConfigurationIdentifierCollection() {
        // Each bean factory returns a new instance on every call with no fields set by this class.
        // Nothing is cached or shared, so the caller owns and fills the object.
        return new IntegratedConfigurationIdentifierCollection();
    }

    /**
     * Create an instance of {@link IntegratedConfigurationOpenForEditOut }
     * 
     */
    public IntegratedConfigurationOpenForEditOut createIntegratedConfigurationOpenForEditOut() {
        return new IntegratedConfigurationOpenForEditOut();
    }

    /**
     * Create an instance of {@link IntegratedConfigurationDeleteOpenForEditIn }
     * 
     */
    public IntegratedConfigurationDeleteOpenForEditIn createIntegratedConfigurationDeleteOpenForEditIn() {
        return new IntegratedConfigurationDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link IntegratedConfigurationReadIn }
     * 
     */
    public IntegratedConfigurationReadIn createIntegratedConfigurationReadIn() {
        return new IntegratedConfigurationReadIn();
    }

    /**
     * Create an instance of {@link IntegratedConfigurationCreateChangeIn }
     * 
     */
    public IntegratedConfigurationCreateChangeIn createIntegratedConfigurationCreateChangeIn() {
        return new IntegratedConfigurationCreateChangeIn();
    }

    /**
     * Create an instance of {@link LogMessageCollection }
     * 
     */
    public LogMessageCollection createLogMessageCollection() {
        // Builds an empty bean. The overload with a LogMessageCollection argument wraps one as the
        // LogMessageCollection element instead, so the argument count decides which you get.
        return new LogMessageCollection();
    }

    /**
     * Create an instance of {@link ConfigurationObjectModifyOut }
     * 
     */
    public ConfigurationObjectModifyOut createConfigurationObjectModifyOut() {
        return new ConfigurationObjectModifyOut();
    }

    /**
     * Create an instance of {@link IntegratedConfigurationReadOut }
     * 
     */
    public IntegratedConfigurationReadOut createIntegratedConfigurationReadOut() {
        return new IntegratedConfigurationReadOut();
    }

    /**
     * Create an instance of {@link IntegratedConfigurationQueryOut }
     * 
     */
    public IntegratedConfigurationQueryOut createIntegratedConfigurationQueryOut() {
        return new IntegratedConfigurationQueryOut();
    }

    /**
     * Create an instance of {@link IntegratedConfigurationQueryIn }
     * 
     */
    public IntegratedConfigurationQueryIn createIntegratedConfigurationQueryIn() {
        return new IntegratedConfigurationQueryIn();
    }

    /**
     * Create an instance of {@link IntegratedConfiguration }
     * 
     */
    public IntegratedConfiguration createIntegratedConfiguration() {
        // Builds the bean. The overload that takes an IntegratedConfiguration wraps an existing
        // bean as the IntegratedConfiguration element instead.
        return new IntegratedConfiguration();
    }

    /**
     * Create an instance of {@link InboundProcessing }
     * 
     */
    public InboundProcessing createInboundProcessing() {
        return new InboundProcessing();
    }

    /**
     * Create an instance of {@link GenericTableRowTableCell }
     * 
     */
    public GenericTableRowTableCell createGenericTableRowTableCell() {
        return new GenericTableRowTableCell();
    }

    /**
     * Create an instance of {@link LogMessageCommunicationComponent }
     * 
     */
    public LogMessageCommunicationComponent createLogMessageCommunicationComponent() {
        return new LogMessageCommunicationComponent();
    }

    /**
     * Create an instance of {@link LogMessageItem }
     * 
     */
    public LogMessageItem createLogMessageItem() {
        return new LogMessageItem();
    }

    /**
     * Create an instance of {@link IntegratedConfigurationReceiverInterfaceRule }
     * 
     */
    public IntegratedConfigurationReceiverInterfaceRule createIntegratedConfigurationReceiverInterfaceRule() {
        return new IntegratedConfigurationReceiverInterfaceRule();
    }

    /**
     * Create an instance of {@link ChangeListID }
     * 
     */
    public ChangeListID createChangeListID() {
        return new ChangeListID();
    }

    /**
     * Create an instance of {@link RestrictedGenericProperty }
     * 
     */
    public RestrictedGenericProperty createRestrictedGenericProperty() {
        return new RestrictedGenericProperty();
    }

    /**
     * Create an instance of {@link LogMessageChangeList }
     * 
     */
    public LogMessageChangeList createLogMessageChangeList() {
        return new LogMessageChangeList();
    }

    /**
     * Create an instance of {@link IntegratedConfigurationReceiverRule }
     * 
     */
    public IntegratedConfigurationReceiverRule createIntegratedConfigurationReceiverRule() {
        return new IntegratedConfigurationReceiverRule();
    }

    /**
     * Create an instance of {@link MappingParameters }
     * 
     */
    public MappingParameters createMappingParameters() {
        return new MappingParameters();
    }

    /**
     * Create an instance of {@link ChannelProperty }
     * 
     */
    public ChannelProperty createChannelProperty() {
        return new ChannelProperty();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationMapping }
     * 
     */
    public ReceiverDeterminationMapping createReceiverDeterminationMapping() {
        return new ReceiverDeterminationMapping();
    }

    /**
     * Create an instance of {@link ObjectAdministrativeData }
     * 
     */
    public ObjectAdministrativeData createObjectAdministrativeData() {
        return new ObjectAdministrativeData();
    }

    /**
     * Create an instance of {@link GenericTableRow }
     * 
     */
    public GenericTableRow createGenericTableRow() {
        return new GenericTableRow();
    }

    /**
     * Create an instance of {@link AtomicConditionBlock }
     * 
     */
    public AtomicConditionBlock createAtomicConditionBlock() {
        return new AtomicConditionBlock();
    }

    /**
     * Create an instance of {@link OutboundProcessing }
     * 
     */
    public OutboundProcessing createOutboundProcessing() {
        return new OutboundProcessing();
    }

    /**
     * Create an instance of {@link PrefixNamespaceMapping }
     * 
     */
    public PrefixNamespaceMapping createPrefixNamespaceMapping() {
        return new PrefixNamespaceMapping();
    }

    /**
     * Create an instance of {@link LogMessageCommunicationParty }
     * 
     */
    public LogMessageCommunicationParty createLogMessageCommunicationParty() {
        return new LogMessageCommunicationParty();
    }

    /**
     * Create an instance of {@link GenericPropertyTable }
     * 
     */
    public GenericPropertyTable createGenericPropertyTable() {
        return new GenericPropertyTable();
    }

    /**
     * Create an instance of {@link ReceiverInterfaces }
     * 
     */
    public ReceiverInterfaces createReceiverInterfaces() {
        return new ReceiverInterfaces();
    }

    /**
     * Create an instance of {@link LogMessageCommunicationChannel }
     * 
     */
    public LogMessageCommunicationChannel createLogMessageCommunicationChannel() {
        return new LogMessageCommunicationChannel();
    }

    /**
     * Create an instance of {@link LogMessageMessageHeader }
     * 
     */
    public LogMessageMessageHeader createLogMessageMessageHeader() {
        return new LogMessageMessageHeader();
    }

    /**
     * Create an instance of {@link LogMessageReceiverRule }
     * 
     */
    public LogMessageReceiverRule createLogMessageReceiverRule() {
        return new LogMessageReceiverRule();
    }

    /**
     * Create an instance of {@link MessageHeaderID }
     * 
     */
    public MessageHeaderID createMessageHeaderID() {
        return new MessageHeaderID();
    }

    /**
     * Create an instance of {@link HeaderMapping }
     * 
     */
    public HeaderMapping createHeaderMapping() {
        return new HeaderMapping();
    }

    /**
     * Create an instance of {@link LogMessageProcessComponent }
     * 
     */
    public LogMessageProcessComponent createLogMessageProcessComponent() {
        return new LogMessageProcessComponent();
    }

    /**
     * Create an instance of {@link Extractor }
     * 
     */
    public Extractor createExtractor() {
        return new Extractor();
    }

    /**
     * Create an instance of {@link CommunicationPartnerExtractor }
     * 
     */
    public CommunicationPartnerExtractor createCommunicationPartnerExtractor() {
        return new CommunicationPartnerExtractor();
    }

    /**
     * Create an instance of {@link Condition }
     * 
     */
    public Condition createCondition() {
        return new Condition();
    }

    /**
     * Create an instance of {@link IntegerProperty }
     * 
     */
    public IntegerProperty createIntegerProperty() {
        return new IntegerProperty();
    }

    /**
     * Create an instance of {@link CommunicationComponentID }
     * 
     */
    public CommunicationComponentID createCommunicationComponentID() {
        return new CommunicationComponentID();
    }

    /**
     * Create an instance of {@link CommunicationChannelID }
     * 
     */
    public CommunicationChannelID createCommunicationChannelID() {
        return new CommunicationChannelID();
    }

    /**
     * Create an instance of {@link Receivers }
     * 
     */
    public Receivers createReceivers() {
        return new Receivers();
    }

    /**
     * Create an instance of {@link AtomicCondition }
     * 
     */
    public AtomicCondition createAtomicCondition() {
        return new AtomicCondition();
    }

    /**
     * Create an instance of {@link LogMessageValueMapping }
     * 
     */
    public LogMessageValueMapping createLogMessageValueMapping() {
        return new LogMessageValueMapping();
    }

    /**
     * Create an instance of {@link RestrictedIntegratedConfiguration }
     * 
     */
    public RestrictedIntegratedConfiguration createRestrictedIntegratedConfiguration() {
        return new RestrictedIntegratedConfiguration();
    }

    /**
     * Create an instance of {@link RestrictedObjectAdministrativeData }
     * 
     */
    public RestrictedObjectAdministrativeData createRestrictedObjectAdministrativeData() {
        return new RestrictedObjectAdministrativeData();
    }

    /**
     * Create an instance of {@link DesignObjectID }
     * 
     */
    public DesignObjectID createDesignObjectID() {
        return new DesignObjectID();
    }

    /**
     * Create an instance of {@link LogMessage }
     * 
     */
    public LogMessage createLogMessage() {
        return new LogMessage();
    }

    /**
     * Create an instance of {@link GenericProperty }
     * 
     */
    public GenericProperty createGenericProperty() {
        return new GenericProperty();
    }

    /**
     * Create an instance of {@link LogMessageConfigurationScenario }
     * 
     */
    public LogMessageConfigurationScenario createLogMessageConfigurationScenario() {
        return new LogMessageConfigurationScenario();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationCheckRequest")
    public JAXBElement<IntegratedConfigurationIdentifierCollection> createIntegratedConfigurationCheckRequest(IntegratedConfigurationIdentifierCollection value) {
        // The third JAXBElement argument is the scope. Null makes this a global element, so the
        // same QName is matched wherever it appears. A null value is also accepted, and the
        // element then reports isNil() as true. The same
        // IntegratedConfigurationIdentifierCollection type is also wrapped by the revert request,
        // so choose the method by operation, not by payload type.
        return new JAXBElement<IntegratedConfigurationIdentifierCollection>(_IntegratedConfigurationCheckRequest_QNAME, IntegratedConfigurationIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationOpenForEditRequest")
    public JAXBElement<IntegratedConfigurationDeleteOpenForEditIn> createIntegratedConfigurationOpenForEditRequest(IntegratedConfigurationDeleteOpenForEditIn value) {
        // The payload type is named for delete, but here it is sent as the open-for-edit request.
        // The delete request at the delete factory uses the same type under another QName.
        return new JAXBElement<IntegratedConfigurationDeleteOpenForEditIn>(_IntegratedConfigurationOpenForEditRequest_QNAME, IntegratedConfigurationDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationOpenForEditResponse")
    public JAXBElement<IntegratedConfigurationOpenForEditOut> createIntegratedConfigurationOpenForEditResponse(IntegratedConfigurationOpenForEditOut value) {
        // Wraps the open-for-edit response. This is the only element here typed
        // IntegratedConfigurationOpenForEditOut, so unmarshalling it yields this type
        // unambiguously.
        return new JAXBElement<IntegratedConfigurationOpenForEditOut>(_IntegratedConfigurationOpenForEditResponse_QNAME, IntegratedConfigurationOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationCreateRequest")
    public JAXBElement<IntegratedConfigurationCreateChangeIn> createIntegratedConfigurationCreateRequest(IntegratedConfigurationCreateChangeIn value) {
        // Create and change share IntegratedConfigurationCreateChangeIn. Only the QName chosen
        // here separates a create from a change.
        return new JAXBElement<IntegratedConfigurationCreateChangeIn>(_IntegratedConfigurationCreateRequest_QNAME, IntegratedConfigurationCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationReadRequest")
    public JAXBElement<IntegratedConfigurationReadIn> createIntegratedConfigurationReadRequest(IntegratedConfigurationReadIn value) {
        // Wraps the read request. No other element in this factory uses
        // IntegratedConfigurationReadIn.
        return new JAXBElement<IntegratedConfigurationReadIn>(_IntegratedConfigurationReadRequest_QNAME, IntegratedConfigurationReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationChangeRequest")
    public JAXBElement<IntegratedConfigurationCreateChangeIn> createIntegratedConfigurationChangeRequest(IntegratedConfigurationCreateChangeIn value) {
        // Same payload type as the create request. Using the wrong one of the two methods sends a
        // change where a create was meant, with no compile-time warning.
        return new JAXBElement<IntegratedConfigurationCreateChangeIn>(_IntegratedConfigurationChangeRequest_QNAME, IntegratedConfigurationCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationRevertRequest")
    public JAXBElement<IntegratedConfigurationIdentifierCollection> createIntegratedConfigurationRevertRequest(IntegratedConfigurationIdentifierCollection value) {
        // Same payload type as the check request. The element name alone decides whether the
        // listed identifiers are checked or reverted.
        return new JAXBElement<IntegratedConfigurationIdentifierCollection>(_IntegratedConfigurationRevertRequest_QNAME, IntegratedConfigurationIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationObjectModifyOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationObjectModifyResponse")
    public JAXBElement<ConfigurationObjectModifyOut> createConfigurationObjectModifyResponse(ConfigurationObjectModifyOut value) {
        // Every method returning JAXBElement follows one shape: the constant QName, the declared
        // class matching the generic type, a null (global) scope, and the caller's value.
        return new JAXBElement<ConfigurationObjectModifyOut>(_ConfigurationObjectModifyResponse_QNAME, ConfigurationObjectModifyOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationReadResponse")
    public JAXBElement<IntegratedConfigurationReadOut> createIntegratedConfigurationReadResponse(IntegratedConfigurationReadOut value) {
        // Wraps the read response for the non-750 integrated configuration. The 750 read response
        // has its own element and type further down.
        return new JAXBElement<IntegratedConfigurationReadOut>(_IntegratedConfigurationReadResponse_QNAME, IntegratedConfigurationReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LogMessageCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "LogMessageCollection")
    public JAXBElement<LogMessageCollection> createLogMessageCollection(LogMessageCollection value) {
        // Wraps an existing collection as the element of the same name. The no-argument overload
        // above only builds the bean.
        return new JAXBElement<LogMessageCollection>(_LogMessageCollection_QNAME, LogMessageCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationQueryResponse")
    public JAXBElement<IntegratedConfigurationQueryOut> createIntegratedConfigurationQueryResponse(IntegratedConfigurationQueryOut value) {
        // Wraps the query response. This type is not shared with any other element here.
        return new JAXBElement<IntegratedConfigurationQueryOut>(_IntegratedConfigurationQueryResponse_QNAME, IntegratedConfigurationQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationDeleteRequest")
    public JAXBElement<IntegratedConfigurationDeleteOpenForEditIn> createIntegratedConfigurationDeleteRequest(IntegratedConfigurationDeleteOpenForEditIn value) {
        // Shares IntegratedConfigurationDeleteOpenForEditIn with the open-for-edit request. The
        // QName is the only difference on the wire.
        return new JAXBElement<IntegratedConfigurationDeleteOpenForEditIn>(_IntegratedConfigurationDeleteRequest_QNAME, IntegratedConfigurationDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfigurationQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfigurationQueryRequest")
    public JAXBElement<IntegratedConfigurationQueryIn> createIntegratedConfigurationQueryRequest(IntegratedConfigurationQueryIn value) {
        // Wraps the query request. This type is not shared with any other element here.
        return new JAXBElement<IntegratedConfigurationQueryIn>(_IntegratedConfigurationQueryRequest_QNAME, IntegratedConfigurationQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link ChangeListGetStateOut }
     * 
     */
    public ChangeListGetStateOut createChangeListGetStateOut() {
        // The ChangeList beans below serve the ChangeList elements. Most ChangeList requests take
        // a String, so only responses and the create request need these.
        return new ChangeListGetStateOut();
    }

    /**
     * Create an instance of {@link ChangeListGetCacheStateOut }
     * 
     */
    public ChangeListGetCacheStateOut createChangeListGetCacheStateOut() {
        return new ChangeListGetCacheStateOut();
    }

    /**
     * Create an instance of {@link RestrictedChangeListID }
     * 
     */
    public RestrictedChangeListID createRestrictedChangeListID() {
        // RestrictedChangeListID is the payload of ChangeListCreateRequest, the one ChangeList
        // request that is not a bare String.
        return new RestrictedChangeListID();
    }

    /**
     * Create an instance of {@link ChangeListCreateOut }
     * 
     */
    public ChangeListCreateOut createChangeListCreateOut() {
        return new ChangeListCreateOut();
    }

    /**
     * Create an instance of {@link ChangeListGetObjectIdentifiersOut }
     * 
     */
    public ChangeListGetObjectIdentifiersOut createChangeListGetObjectIdentifiersOut() {
        return new ChangeListGetObjectIdentifiersOut();
    }

    /**
     * Create an instance of {@link ChangeListCacheState }
     * 
     */
    public ChangeListCacheState createChangeListCacheState() {
        return new ChangeListCacheState();
    }

    /**
     * Create an instance of {@link ChangeListCacheObjectState }
     * 
     */
    public ChangeListCacheObjectState createChangeListCacheObjectState() {
        return new ChangeListCacheObjectState();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ChangeListGetStateOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListGetStateResponse")
    public JAXBElement<ChangeListGetStateOut> createChangeListGetStateResponse(ChangeListGetStateOut value) {
        // Wraps the state response. Its request counterpart is a plain String element, not a bean.
        return new JAXBElement<ChangeListGetStateOut>(_ChangeListGetStateResponse_QNAME, ChangeListGetStateOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListGetStateRequest")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createChangeListGetStateRequest(String value) {
        // When JAXB reads this element, CollapsedStringAdapter trims leading and trailing
        // whitespace and folds inner runs of whitespace into one space. For example, "  A   B " is
        // read as "A B". Marshalling passes the string through unchanged. This method itself
        // stores the given value without any collapsing.
        return new JAXBElement<String>(_ChangeListGetStateRequest_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ChangeListGetCacheStateOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListGetCacheStateResponse")
    public JAXBElement<ChangeListGetCacheStateOut> createChangeListGetCacheStateResponse(ChangeListGetCacheStateOut value) {
        // Wraps the cache-state response. Its request is a collapsed String element like the state
        // request.
        return new JAXBElement<ChangeListGetCacheStateOut>(_ChangeListGetCacheStateResponse_QNAME, ChangeListGetCacheStateOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RestrictedChangeListID }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListCreateRequest")
    public JAXBElement<RestrictedChangeListID> createChangeListCreateRequest(RestrictedChangeListID value) {
        // The only ChangeList request here with a structured payload. It carries
        // RestrictedChangeListID rather than a String.
        return new JAXBElement<RestrictedChangeListID>(_ChangeListCreateRequest_QNAME, RestrictedChangeListID.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListGetCacheStateRequest")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createChangeListGetCacheStateRequest(String value) {
        // String payload with whitespace collapsed on unmarshal, the same as the state request.
        // The QName is all that distinguishes these six string requests from one another.
        return new JAXBElement<String>(_ChangeListGetCacheStateRequest_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ChangeListCreateOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListCreateResponse")
    public JAXBElement<ChangeListCreateOut> createChangeListCreateResponse(ChangeListCreateOut value) {
        // Wraps the create response. Its request counterpart uses RestrictedChangeListID.
        return new JAXBElement<ChangeListCreateOut>(_ChangeListCreateResponse_QNAME, ChangeListCreateOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListCheckContentRequest")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createChangeListCheckContentRequest(String value) {
        // Another collapsed String request. A value such as " X  Y" is read back as "X Y", so code
        // comparing the sent and received strings must allow for the collapse.
        return new JAXBElement<String>(_ChangeListCheckContentRequest_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListRevertRequest")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createChangeListRevertRequest(String value) {
        // Collapsed String request. Its String payload is indistinguishable by type from the
        // activate and check-content requests, so the method name alone picks the operation.
        return new JAXBElement<String>(_ChangeListRevertRequest_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListActivateRequest")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createChangeListActivateRequest(String value) {
        // Collapsed String request. Passing the same string to the revert factory instead would
        // produce a revert with no type error.
        return new JAXBElement<String>(_ChangeListActivateRequest_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ChangeListGetObjectIdentifiersOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListGetObjectIdentifiersResponse")
    public JAXBElement<ChangeListGetObjectIdentifiersOut> createChangeListGetObjectIdentifiersResponse(ChangeListGetObjectIdentifiersOut value) {
        // Wraps the object-identifiers response. The matching request is a collapsed String.
        return new JAXBElement<ChangeListGetObjectIdentifiersOut>(_ChangeListGetObjectIdentifiersResponse_QNAME, ChangeListGetObjectIdentifiersOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ChangeListGetObjectIdentifiersRequest")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createChangeListGetObjectIdentifiersRequest(String value) {
        // Collapsed String request. Null is accepted and gives a nil element rather than an empty
        // string.
        return new JAXBElement<String>(_ChangeListGetObjectIdentifiersRequest_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link CommunicationChannelOpenForEditOut }
     * 
     */
    public CommunicationChannelOpenForEditOut createCommunicationChannelOpenForEditOut() {
        return new CommunicationChannelOpenForEditOut();
    }

    /**
     * Create an instance of {@link CommunicationChannelReadOut }
     * 
     */
    public CommunicationChannelReadOut createCommunicationChannelReadOut() {
        return new CommunicationChannelReadOut();
    }

    /**
     * Create an instance of {@link CommunicationChannelDeleteOpenForEditIn }
     * 
     */
    public CommunicationChannelDeleteOpenForEditIn createCommunicationChannelDeleteOpenForEditIn() {
        return new CommunicationChannelDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link CommunicationChannelCreateChangeIn }
     * 
     */
    public CommunicationChannelCreateChangeIn createCommunicationChannelCreateChangeIn() {
        return new CommunicationChannelCreateChangeIn();
    }

    /**
     * Create an instance of {@link CommunicationChannelIdentifierCollection }
     * 
     */
    public CommunicationChannelIdentifierCollection createCommunicationChannelIdentifierCollection() {
        return new CommunicationChannelIdentifierCollection();
    }

    /**
     * Create an instance of {@link CommunicationChannelQueryOut }
     * 
     */
    public CommunicationChannelQueryOut createCommunicationChannelQueryOut() {
        return new CommunicationChannelQueryOut();
    }

    /**
     * Create an instance of {@link CommunicationChannelReadIn }
     * 
     */
    public CommunicationChannelReadIn createCommunicationChannelReadIn() {
        return new CommunicationChannelReadIn();
    }

    /**
     * Create an instance of {@link CommunicationChannelQueryIn }
     * 
     */
    public CommunicationChannelQueryIn createCommunicationChannelQueryIn() {
        return new CommunicationChannelQueryIn();
    }

    /**
     * Create an instance of {@link CommunicationChannelCreateFromTemplateIn }
     * 
     */
    public CommunicationChannelCreateFromTemplateIn createCommunicationChannelCreateFromTemplateIn() {
        return new CommunicationChannelCreateFromTemplateIn();
    }

    /**
     * Create an instance of {@link ModuleProcess }
     * 
     */
    public ModuleProcess createModuleProcess() {
        return new ModuleProcess();
    }

    /**
     * Create an instance of {@link TemplateBasedCommunicationChannel }
     * 
     */
    public TemplateBasedCommunicationChannel createTemplateBasedCommunicationChannel() {
        return new TemplateBasedCommunicationChannel();
    }

    /**
     * Create an instance of {@link ChannelAdditionalIdentifier }
     * 
     */
    public ChannelAdditionalIdentifier createChannelAdditionalIdentifier() {
        return new ChannelAdditionalIdentifier();
    }

    /**
     * Create an instance of {@link ProcessStep }
     * 
     */
    public ProcessStep createProcessStep() {
        return new ProcessStep();
    }

    /**
     * Create an instance of {@link RestrictedCommunicationChannel }
     * 
     */
    public RestrictedCommunicationChannel createRestrictedCommunicationChannel() {
        return new RestrictedCommunicationChannel();
    }

    /**
     * Create an instance of {@link CommunicationChannel }
     * 
     */
    public CommunicationChannel createCommunicationChannel() {
        // Builds the bean. The overload taking a CommunicationChannel wraps one as the
        // CommunicationChannel element.
        return new CommunicationChannel();
    }

    /**
     * Create an instance of {@link ParameterGroup }
     * 
     */
    public ParameterGroup createParameterGroup() {
        return new ParameterGroup();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelReadResponse")
    public JAXBElement<CommunicationChannelReadOut> createCommunicationChannelReadResponse(CommunicationChannelReadOut value) {
        // The CommunicationChannel family uses the same element pattern as
        // IntegratedConfiguration: shared types for check and revert, for open-for-edit and
        // delete, and for create and change.
        return new JAXBElement<CommunicationChannelReadOut>(_CommunicationChannelReadResponse_QNAME, CommunicationChannelReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelOpenForEditResponse")
    public JAXBElement<CommunicationChannelOpenForEditOut> createCommunicationChannelOpenForEditResponse(CommunicationChannelOpenForEditOut value) {
        // Wraps the open-for-edit response. This type is used by no other element here.
        return new JAXBElement<CommunicationChannelOpenForEditOut>(_CommunicationChannelOpenForEditResponse_QNAME, CommunicationChannelOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelOpenForEditRequest")
    public JAXBElement<CommunicationChannelDeleteOpenForEditIn> createCommunicationChannelOpenForEditRequest(CommunicationChannelDeleteOpenForEditIn value) {
        // CommunicationChannelDeleteOpenForEditIn is used for both this open-for-edit request and
        // the delete request. Only the QName separates them.
        return new JAXBElement<CommunicationChannelDeleteOpenForEditIn>(_CommunicationChannelOpenForEditRequest_QNAME, CommunicationChannelDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelDeleteRequest")
    public JAXBElement<CommunicationChannelDeleteOpenForEditIn> createCommunicationChannelDeleteRequest(CommunicationChannelDeleteOpenForEditIn value) {
        // Same payload type as the open-for-edit request. Choosing this method turns the same
        // object into a delete.
        return new JAXBElement<CommunicationChannelDeleteOpenForEditIn>(_CommunicationChannelDeleteRequest_QNAME, CommunicationChannelDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelCreateRequest")
    public JAXBElement<CommunicationChannelCreateChangeIn> createCommunicationChannelCreateRequest(CommunicationChannelCreateChangeIn value) {
        // Create and change share CommunicationChannelCreateChangeIn. Only the QName marks this as
        // a create.
        return new JAXBElement<CommunicationChannelCreateChangeIn>(_CommunicationChannelCreateRequest_QNAME, CommunicationChannelCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelCheckRequest")
    public JAXBElement<CommunicationChannelIdentifierCollection> createCommunicationChannelCheckRequest(CommunicationChannelIdentifierCollection value) {
        // Shares CommunicationChannelIdentifierCollection with the revert request.
        return new JAXBElement<CommunicationChannelIdentifierCollection>(_CommunicationChannelCheckRequest_QNAME, CommunicationChannelIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelQueryResponse")
    public JAXBElement<CommunicationChannelQueryOut> createCommunicationChannelQueryResponse(CommunicationChannelQueryOut value) {
        // Wraps the query response. This type is not shared.
        return new JAXBElement<CommunicationChannelQueryOut>(_CommunicationChannelQueryResponse_QNAME, CommunicationChannelQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelRevertRequest")
    public JAXBElement<CommunicationChannelIdentifierCollection> createCommunicationChannelRevertRequest(CommunicationChannelIdentifierCollection value) {
        // Same payload type as the check request. The element name decides check versus revert.
        return new JAXBElement<CommunicationChannelIdentifierCollection>(_CommunicationChannelRevertRequest_QNAME, CommunicationChannelIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelReadRequest")
    public JAXBElement<CommunicationChannelReadIn> createCommunicationChannelReadRequest(CommunicationChannelReadIn value) {
        // Wraps the read request. This type is not shared.
        return new JAXBElement<CommunicationChannelReadIn>(_CommunicationChannelReadRequest_QNAME, CommunicationChannelReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelQueryRequest")
    public JAXBElement<CommunicationChannelQueryIn> createCommunicationChannelQueryRequest(CommunicationChannelQueryIn value) {
        // Wraps the query request. This type is not shared.
        return new JAXBElement<CommunicationChannelQueryIn>(_CommunicationChannelQueryRequest_QNAME, CommunicationChannelQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelCreateFromTemplateIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelCreateFromTemplateRequest")
    public JAXBElement<CommunicationChannelCreateFromTemplateIn> createCommunicationChannelCreateFromTemplateRequest(CommunicationChannelCreateFromTemplateIn value) {
        // Only CommunicationChannel has a create-from-template element here. It uses its own input
        // type, separate from the create/change type.
        return new JAXBElement<CommunicationChannelCreateFromTemplateIn>(_CommunicationChannelCreateFromTemplateRequest_QNAME, CommunicationChannelCreateFromTemplateIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannelCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannelChangeRequest")
    public JAXBElement<CommunicationChannelCreateChangeIn> createCommunicationChannelChangeRequest(CommunicationChannelCreateChangeIn value) {
        // Same payload type as the create request. The QName alone marks this as a change.
        return new JAXBElement<CommunicationChannelCreateChangeIn>(_CommunicationChannelChangeRequest_QNAME, CommunicationChannelCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link CommunicationPartyReadIn }
     * 
     */
    public CommunicationPartyReadIn createCommunicationPartyReadIn() {
        return new CommunicationPartyReadIn();
    }

    /**
     * Create an instance of {@link CommunicationPartyOpenForEditOut }
     * 
     */
    public CommunicationPartyOpenForEditOut createCommunicationPartyOpenForEditOut() {
        return new CommunicationPartyOpenForEditOut();
    }

    /**
     * Create an instance of {@link CommunicationPartyQueryOut }
     * 
     */
    public CommunicationPartyQueryOut createCommunicationPartyQueryOut() {
        return new CommunicationPartyQueryOut();
    }

    /**
     * Create an instance of {@link CommunicationPartyCreateChangeIn }
     * 
     */
    public CommunicationPartyCreateChangeIn createCommunicationPartyCreateChangeIn() {
        return new CommunicationPartyCreateChangeIn();
    }

    /**
     * Create an instance of {@link CommunicationPartyReadOut }
     * 
     */
    public CommunicationPartyReadOut createCommunicationPartyReadOut() {
        return new CommunicationPartyReadOut();
    }

    /**
     * Create an instance of {@link CommunicationPartyDeleteOpenForEditIn }
     * 
     */
    public CommunicationPartyDeleteOpenForEditIn createCommunicationPartyDeleteOpenForEditIn() {
        return new CommunicationPartyDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link CommunicationPartyIdentifierCollection }
     * 
     */
    public CommunicationPartyIdentifierCollection createCommunicationPartyIdentifierCollection() {
        return new CommunicationPartyIdentifierCollection();
    }

    /**
     * Create an instance of {@link CommunicationPartyQueryIn }
     * 
     */
    public CommunicationPartyQueryIn createCommunicationPartyQueryIn() {
        return new CommunicationPartyQueryIn();
    }

    /**
     * Create an instance of {@link RestrictedCommunicationParty }
     * 
     */
    public RestrictedCommunicationParty createRestrictedCommunicationParty() {
        return new RestrictedCommunicationParty();
    }

    /**
     * Create an instance of {@link CommunicationPartyAdditionalIdentifier }
     * 
     */
    public CommunicationPartyAdditionalIdentifier createCommunicationPartyAdditionalIdentifier() {
        return new CommunicationPartyAdditionalIdentifier();
    }

    /**
     * Create an instance of {@link CommunicationParty }
     * 
     */
    public CommunicationParty createCommunicationParty() {
        // Builds the bean. The overload with a CommunicationParty argument wraps one as the
        // CommunicationParty element.
        return new CommunicationParty();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyReadRequest")
    public JAXBElement<CommunicationPartyReadIn> createCommunicationPartyReadRequest(CommunicationPartyReadIn value) {
        // Wraps the read request. This type is not shared.
        return new JAXBElement<CommunicationPartyReadIn>(_CommunicationPartyReadRequest_QNAME, CommunicationPartyReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyOpenForEditResponse")
    public JAXBElement<CommunicationPartyOpenForEditOut> createCommunicationPartyOpenForEditResponse(CommunicationPartyOpenForEditOut value) {
        // Wraps the open-for-edit response. This type is not shared.
        return new JAXBElement<CommunicationPartyOpenForEditOut>(_CommunicationPartyOpenForEditResponse_QNAME, CommunicationPartyOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyQueryResponse")
    public JAXBElement<CommunicationPartyQueryOut> createCommunicationPartyQueryResponse(CommunicationPartyQueryOut value) {
        // Wraps the query response. This type is not shared.
        return new JAXBElement<CommunicationPartyQueryOut>(_CommunicationPartyQueryResponse_QNAME, CommunicationPartyQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyCreateRequest")
    public JAXBElement<CommunicationPartyCreateChangeIn> createCommunicationPartyCreateRequest(CommunicationPartyCreateChangeIn value) {
        // Shares CommunicationPartyCreateChangeIn with the change request. Only the QName marks
        // this as a create.
        return new JAXBElement<CommunicationPartyCreateChangeIn>(_CommunicationPartyCreateRequest_QNAME, CommunicationPartyCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyChangeRequest")
    public JAXBElement<CommunicationPartyCreateChangeIn> createCommunicationPartyChangeRequest(CommunicationPartyCreateChangeIn value) {
        // Same payload type as the create request. Only the QName marks this as a change.
        return new JAXBElement<CommunicationPartyCreateChangeIn>(_CommunicationPartyChangeRequest_QNAME, CommunicationPartyCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyReadResponse")
    public JAXBElement<CommunicationPartyReadOut> createCommunicationPartyReadResponse(CommunicationPartyReadOut value) {
        // Wraps the read response. This type is not shared.
        return new JAXBElement<CommunicationPartyReadOut>(_CommunicationPartyReadResponse_QNAME, CommunicationPartyReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyOpenForEditRequest")
    public JAXBElement<CommunicationPartyDeleteOpenForEditIn> createCommunicationPartyOpenForEditRequest(CommunicationPartyDeleteOpenForEditIn value) {
        // CommunicationPartyDeleteOpenForEditIn is shared with the delete request. Here it is sent
        // as open-for-edit.
        return new JAXBElement<CommunicationPartyDeleteOpenForEditIn>(_CommunicationPartyOpenForEditRequest_QNAME, CommunicationPartyDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyCheckRequest")
    public JAXBElement<CommunicationPartyIdentifierCollection> createCommunicationPartyCheckRequest(CommunicationPartyIdentifierCollection value) {
        // Shares CommunicationPartyIdentifierCollection with the revert request.
        return new JAXBElement<CommunicationPartyIdentifierCollection>(_CommunicationPartyCheckRequest_QNAME, CommunicationPartyIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyRevertRequest")
    public JAXBElement<CommunicationPartyIdentifierCollection> createCommunicationPartyRevertRequest(CommunicationPartyIdentifierCollection value) {
        // Same payload type as the check request. The element name decides revert versus check.
        return new JAXBElement<CommunicationPartyIdentifierCollection>(_CommunicationPartyRevertRequest_QNAME, CommunicationPartyIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyDeleteRequest")
    public JAXBElement<CommunicationPartyDeleteOpenForEditIn> createCommunicationPartyDeleteRequest(CommunicationPartyDeleteOpenForEditIn value) {
        // Same payload type as the open-for-edit request. Only the QName makes this a delete.
        return new JAXBElement<CommunicationPartyDeleteOpenForEditIn>(_CommunicationPartyDeleteRequest_QNAME, CommunicationPartyDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationPartyQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationPartyQueryRequest")
    public JAXBElement<CommunicationPartyQueryIn> createCommunicationPartyQueryRequest(CommunicationPartyQueryIn value) {
        // Wraps the query request. This type is not shared.
        return new JAXBElement<CommunicationPartyQueryIn>(_CommunicationPartyQueryRequest_QNAME, CommunicationPartyQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link BusinessComponentCreateChangeIn }
     * 
     */
    public BusinessComponentCreateChangeIn createBusinessComponentCreateChangeIn() {
        return new BusinessComponentCreateChangeIn();
    }

    /**
     * Create an instance of {@link BusinessComponentQueryOut }
     * 
     */
    public BusinessComponentQueryOut createBusinessComponentQueryOut() {
        return new BusinessComponentQueryOut();
    }

    /**
     * Create an instance of {@link BusinessComponentIdentifierCollection }
     * 
     */
    public BusinessComponentIdentifierCollection createBusinessComponentIdentifierCollection() {
        return new BusinessComponentIdentifierCollection();
    }

    /**
     * Create an instance of {@link BusinessComponentQueryIn }
     * 
     */
    public BusinessComponentQueryIn createBusinessComponentQueryIn() {
        return new BusinessComponentQueryIn();
    }

    /**
     * Create an instance of {@link BusinessComponentDeleteOpenForEditIn }
     * 
     */
    public BusinessComponentDeleteOpenForEditIn createBusinessComponentDeleteOpenForEditIn() {
        return new BusinessComponentDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link BusinessComponentOpenForEditOut }
     * 
     */
    public BusinessComponentOpenForEditOut createBusinessComponentOpenForEditOut() {
        return new BusinessComponentOpenForEditOut();
    }

    /**
     * Create an instance of {@link BusinessComponentReadIn }
     * 
     */
    public BusinessComponentReadIn createBusinessComponentReadIn() {
        return new BusinessComponentReadIn();
    }

    /**
     * Create an instance of {@link BusinessComponentReadOut }
     * 
     */
    public BusinessComponentReadOut createBusinessComponentReadOut() {
        return new BusinessComponentReadOut();
    }

    /**
     * Create an instance of {@link CommunicationComponentAdditionalIdentifier }
     * 
     */
    public CommunicationComponentAdditionalIdentifier createCommunicationComponentAdditionalIdentifier() {
        return new CommunicationComponentAdditionalIdentifier();
    }

    /**
     * Create an instance of {@link RestrictedBusinessComponent }
     * 
     */
    public RestrictedBusinessComponent createRestrictedBusinessComponent() {
        return new RestrictedBusinessComponent();
    }

    /**
     * Create an instance of {@link BusinessComponent }
     * 
     */
    public BusinessComponent createBusinessComponent() {
        // Builds the bean. The overload with a BusinessComponent argument wraps one as the
        // BusinessComponent element.
        return new BusinessComponent();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentChangeRequest")
    public JAXBElement<BusinessComponentCreateChangeIn> createBusinessComponentChangeRequest(BusinessComponentCreateChangeIn value) {
        // Shares BusinessComponentCreateChangeIn with the create request. Only the QName marks
        // this as a change.
        return new JAXBElement<BusinessComponentCreateChangeIn>(_BusinessComponentChangeRequest_QNAME, BusinessComponentCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentQueryResponse")
    public JAXBElement<BusinessComponentQueryOut> createBusinessComponentQueryResponse(BusinessComponentQueryOut value) {
        // Wraps the query response. This type is not shared.
        return new JAXBElement<BusinessComponentQueryOut>(_BusinessComponentQueryResponse_QNAME, BusinessComponentQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentRevertRequest")
    public JAXBElement<BusinessComponentIdentifierCollection> createBusinessComponentRevertRequest(BusinessComponentIdentifierCollection value) {
        // Shares BusinessComponentIdentifierCollection with the check request. The element name
        // decides revert versus check.
        return new JAXBElement<BusinessComponentIdentifierCollection>(_BusinessComponentRevertRequest_QNAME, BusinessComponentIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentQueryRequest")
    public JAXBElement<BusinessComponentQueryIn> createBusinessComponentQueryRequest(BusinessComponentQueryIn value) {
        // Wraps the query request. This type is not shared.
        return new JAXBElement<BusinessComponentQueryIn>(_BusinessComponentQueryRequest_QNAME, BusinessComponentQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentCheckRequest")
    public JAXBElement<BusinessComponentIdentifierCollection> createBusinessComponentCheckRequest(BusinessComponentIdentifierCollection value) {
        // Same payload type as the revert request.
        return new JAXBElement<BusinessComponentIdentifierCollection>(_BusinessComponentCheckRequest_QNAME, BusinessComponentIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentDeleteRequest")
    public JAXBElement<BusinessComponentDeleteOpenForEditIn> createBusinessComponentDeleteRequest(BusinessComponentDeleteOpenForEditIn value) {
        // Shares BusinessComponentDeleteOpenForEditIn with the open-for-edit request. Only the
        // QName makes this a delete.
        return new JAXBElement<BusinessComponentDeleteOpenForEditIn>(_BusinessComponentDeleteRequest_QNAME, BusinessComponentDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentOpenForEditResponse")
    public JAXBElement<BusinessComponentOpenForEditOut> createBusinessComponentOpenForEditResponse(BusinessComponentOpenForEditOut value) {
        // Wraps the open-for-edit response. This type is not shared.
        return new JAXBElement<BusinessComponentOpenForEditOut>(_BusinessComponentOpenForEditResponse_QNAME, BusinessComponentOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentCreateRequest")
    public JAXBElement<BusinessComponentCreateChangeIn> createBusinessComponentCreateRequest(BusinessComponentCreateChangeIn value) {
        // Same payload type as the change request. Only the QName marks this as a create.
        return new JAXBElement<BusinessComponentCreateChangeIn>(_BusinessComponentCreateRequest_QNAME, BusinessComponentCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentReadRequest")
    public JAXBElement<BusinessComponentReadIn> createBusinessComponentReadRequest(BusinessComponentReadIn value) {
        // Wraps the read request. This type is not shared.
        return new JAXBElement<BusinessComponentReadIn>(_BusinessComponentReadRequest_QNAME, BusinessComponentReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentOpenForEditRequest")
    public JAXBElement<BusinessComponentDeleteOpenForEditIn> createBusinessComponentOpenForEditRequest(BusinessComponentDeleteOpenForEditIn value) {
        // Same payload type as the delete request. Here it is sent as open-for-edit.
        return new JAXBElement<BusinessComponentDeleteOpenForEditIn>(_BusinessComponentOpenForEditRequest_QNAME, BusinessComponentDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponentReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponentReadResponse")
    public JAXBElement<BusinessComponentReadOut> createBusinessComponentReadResponse(BusinessComponentReadOut value) {
        // Wraps the read response. This type is not shared.
        return new JAXBElement<BusinessComponentReadOut>(_BusinessComponentReadResponse_QNAME, BusinessComponentReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link BusinessSystemReadOut }
     * 
     */
    public BusinessSystemReadOut createBusinessSystemReadOut() {
        return new BusinessSystemReadOut();
    }

    /**
     * Create an instance of {@link BusinessSystemDeleteOpenForEditIn }
     * 
     */
    public BusinessSystemDeleteOpenForEditIn createBusinessSystemDeleteOpenForEditIn() {
        return new BusinessSystemDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link BusinessSystemIdentifierCollection }
     * 
     */
    public BusinessSystemIdentifierCollection createBusinessSystemIdentifierCollection() {
        return new BusinessSystemIdentifierCollection();
    }

    /**
     * Create an instance of {@link BusinessSystemCreateChangeIn }
     * 
     */
    public BusinessSystemCreateChangeIn createBusinessSystemCreateChangeIn() {
        return new BusinessSystemCreateChangeIn();
    }

    /**
     * Create an instance of {@link BusinessSystemOpenForEditOut }
     * 
     */
    public BusinessSystemOpenForEditOut createBusinessSystemOpenForEditOut() {
        return new BusinessSystemOpenForEditOut();
    }

    /**
     * Create an instance of {@link BusinessSystemReadIn }
     * 
     */
    public BusinessSystemReadIn createBusinessSystemReadIn() {
        return new BusinessSystemReadIn();
    }

    /**
     * Create an instance of {@link BusinessSystemQueryOut }
     * 
     */
    public BusinessSystemQueryOut createBusinessSystemQueryOut() {
        return new BusinessSystemQueryOut();
    }

    /**
     * Create an instance of {@link BusinessSystemQueryIn }
     * 
     */
    public BusinessSystemQueryIn createBusinessSystemQueryIn() {
        return new BusinessSystemQueryIn();
    }

    /**
     * Create an instance of {@link RestrictedBusinessSystem }
     * 
     */
    public RestrictedBusinessSystem createRestrictedBusinessSystem() {
        return new RestrictedBusinessSystem();
    }

    /**
     * Create an instance of {@link CacheNotification }
     * 
     */
    public CacheNotification createCacheNotification() {
        return new CacheNotification();
    }

    /**
     * Create an instance of {@link BusinessSystem }
     * 
     */
    public BusinessSystem createBusinessSystem() {
        // Builds the bean. The overload with a BusinessSystem argument wraps one as the
        // BusinessSystem element.
        return new BusinessSystem();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemReadResponse")
    public JAXBElement<BusinessSystemReadOut> createBusinessSystemReadResponse(BusinessSystemReadOut value) {
        // Wraps the read response. This type is not shared.
        return new JAXBElement<BusinessSystemReadOut>(_BusinessSystemReadResponse_QNAME, BusinessSystemReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemOpenForEditRequest")
    public JAXBElement<BusinessSystemDeleteOpenForEditIn> createBusinessSystemOpenForEditRequest(BusinessSystemDeleteOpenForEditIn value) {
        // BusinessSystemDeleteOpenForEditIn is shared with the delete request. Here it is sent as
        // open-for-edit.
        return new JAXBElement<BusinessSystemDeleteOpenForEditIn>(_BusinessSystemOpenForEditRequest_QNAME, BusinessSystemDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemRevertRequest")
    public JAXBElement<BusinessSystemIdentifierCollection> createBusinessSystemRevertRequest(BusinessSystemIdentifierCollection value) {
        // Shares BusinessSystemIdentifierCollection with the check request. The element name
        // decides revert versus check.
        return new JAXBElement<BusinessSystemIdentifierCollection>(_BusinessSystemRevertRequest_QNAME, BusinessSystemIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemChangeRequest")
    public JAXBElement<BusinessSystemCreateChangeIn> createBusinessSystemChangeRequest(BusinessSystemCreateChangeIn value) {
        // Shares BusinessSystemCreateChangeIn with the create request. Only the QName marks this
        // as a change.
        return new JAXBElement<BusinessSystemCreateChangeIn>(_BusinessSystemChangeRequest_QNAME, BusinessSystemCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemOpenForEditResponse")
    public JAXBElement<BusinessSystemOpenForEditOut> createBusinessSystemOpenForEditResponse(BusinessSystemOpenForEditOut value) {
        // Wraps the open-for-edit response. This type is not shared.
        return new JAXBElement<BusinessSystemOpenForEditOut>(_BusinessSystemOpenForEditResponse_QNAME, BusinessSystemOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemDeleteRequest")
    public JAXBElement<BusinessSystemDeleteOpenForEditIn> createBusinessSystemDeleteRequest(BusinessSystemDeleteOpenForEditIn value) {
        // Same payload type as the open-for-edit request. Only the QName makes this a delete.
        return new JAXBElement<BusinessSystemDeleteOpenForEditIn>(_BusinessSystemDeleteRequest_QNAME, BusinessSystemDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemReadRequest")
    public JAXBElement<BusinessSystemReadIn> createBusinessSystemReadRequest(BusinessSystemReadIn value) {
        // Wraps the read request. This type is not shared.
        return new JAXBElement<BusinessSystemReadIn>(_BusinessSystemReadRequest_QNAME, BusinessSystemReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemCheckRequest")
    public JAXBElement<BusinessSystemIdentifierCollection> createBusinessSystemCheckRequest(BusinessSystemIdentifierCollection value) {
        // Same payload type as the revert request.
        return new JAXBElement<BusinessSystemIdentifierCollection>(_BusinessSystemCheckRequest_QNAME, BusinessSystemIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemQueryResponse")
    public JAXBElement<BusinessSystemQueryOut> createBusinessSystemQueryResponse(BusinessSystemQueryOut value) {
        // Wraps the query response. This type is not shared.
        return new JAXBElement<BusinessSystemQueryOut>(_BusinessSystemQueryResponse_QNAME, BusinessSystemQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemCreateRequest")
    public JAXBElement<BusinessSystemCreateChangeIn> createBusinessSystemCreateRequest(BusinessSystemCreateChangeIn value) {
        // Same payload type as the change request. Only the QName marks this as a create.
        return new JAXBElement<BusinessSystemCreateChangeIn>(_BusinessSystemCreateRequest_QNAME, BusinessSystemCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystemQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystemQueryRequest")
    public JAXBElement<BusinessSystemQueryIn> createBusinessSystemQueryRequest(BusinessSystemQueryIn value) {
        // Wraps the query request. This type is not shared.
        return new JAXBElement<BusinessSystemQueryIn>(_BusinessSystemQueryRequest_QNAME, BusinessSystemQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link ConfigurationScenarioReadIn }
     * 
     */
    public ConfigurationScenarioReadIn createConfigurationScenarioReadIn() {
        return new ConfigurationScenarioReadIn();
    }

    /**
     * Create an instance of {@link ConfigurationScenarioCreateChangeIn }
     * 
     */
    public ConfigurationScenarioCreateChangeIn createConfigurationScenarioCreateChangeIn() {
        return new ConfigurationScenarioCreateChangeIn();
    }

    /**
     * Create an instance of {@link ConfigurationScenarioQueryIn }
     * 
     */
    public ConfigurationScenarioQueryIn createConfigurationScenarioQueryIn() {
        return new ConfigurationScenarioQueryIn();
    }

    /**
     * Create an instance of {@link ConfigurationScenarioIdentifierCollection }
     * 
     */
    public ConfigurationScenarioIdentifierCollection createConfigurationScenarioIdentifierCollection() {
        return new ConfigurationScenarioIdentifierCollection();
    }

    /**
     * Create an instance of {@link ConfigurationScenarioDeleteOpenForEditIn }
     * 
     */
    public ConfigurationScenarioDeleteOpenForEditIn createConfigurationScenarioDeleteOpenForEditIn() {
        return new ConfigurationScenarioDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link ConfigurationScenarioOpenForEditOut }
     * 
     */
    public ConfigurationScenarioOpenForEditOut createConfigurationScenarioOpenForEditOut() {
        return new ConfigurationScenarioOpenForEditOut();
    }

    /**
     * Create an instance of {@link ConfigurationScenarioQueryOut }
     * 
     */
    public ConfigurationScenarioQueryOut createConfigurationScenarioQueryOut() {
        return new ConfigurationScenarioQueryOut();
    }

    /**
     * Create an instance of {@link ConfigurationScenarioReadOut }
     * 
     */
    public ConfigurationScenarioReadOut createConfigurationScenarioReadOut() {
        return new ConfigurationScenarioReadOut();
    }

    /**
     * Create an instance of {@link ConfigurationScenario }
     * 
     */
    public ConfigurationScenario createConfigurationScenario() {
        // Builds the bean. The overload with a ConfigurationScenario argument wraps one as the
        // ConfigurationScenario element.
        return new ConfigurationScenario();
    }

    /**
     * Create an instance of {@link RestrictedConfigurationScenario }
     * 
     */
    public RestrictedConfigurationScenario createRestrictedConfigurationScenario() {
        return new RestrictedConfigurationScenario();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioReadRequest")
    public JAXBElement<ConfigurationScenarioReadIn> createConfigurationScenarioReadRequest(ConfigurationScenarioReadIn value) {
        // Wraps the read request. This type is not shared.
        return new JAXBElement<ConfigurationScenarioReadIn>(_ConfigurationScenarioReadRequest_QNAME, ConfigurationScenarioReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioCreateRequest")
    public JAXBElement<ConfigurationScenarioCreateChangeIn> createConfigurationScenarioCreateRequest(ConfigurationScenarioCreateChangeIn value) {
        // Shares ConfigurationScenarioCreateChangeIn with the change request. Only the QName marks
        // this as a create.
        return new JAXBElement<ConfigurationScenarioCreateChangeIn>(_ConfigurationScenarioCreateRequest_QNAME, ConfigurationScenarioCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioQueryRequest")
    public JAXBElement<ConfigurationScenarioQueryIn> createConfigurationScenarioQueryRequest(ConfigurationScenarioQueryIn value) {
        // Wraps the query request. This type is not shared.
        return new JAXBElement<ConfigurationScenarioQueryIn>(_ConfigurationScenarioQueryRequest_QNAME, ConfigurationScenarioQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioCheckRequest")
    public JAXBElement<ConfigurationScenarioIdentifierCollection> createConfigurationScenarioCheckRequest(ConfigurationScenarioIdentifierCollection value) {
        // Shares ConfigurationScenarioIdentifierCollection with the revert request.
        return new JAXBElement<ConfigurationScenarioIdentifierCollection>(_ConfigurationScenarioCheckRequest_QNAME, ConfigurationScenarioIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioDeleteRequest")
    public JAXBElement<ConfigurationScenarioDeleteOpenForEditIn> createConfigurationScenarioDeleteRequest(ConfigurationScenarioDeleteOpenForEditIn value) {
        // Shares ConfigurationScenarioDeleteOpenForEditIn with the open-for-edit request. Only the
        // QName makes this a delete.
        return new JAXBElement<ConfigurationScenarioDeleteOpenForEditIn>(_ConfigurationScenarioDeleteRequest_QNAME, ConfigurationScenarioDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioOpenForEditRequest")
    public JAXBElement<ConfigurationScenarioDeleteOpenForEditIn> createConfigurationScenarioOpenForEditRequest(ConfigurationScenarioDeleteOpenForEditIn value) {
        // Same payload type as the delete request. Here it is sent as open-for-edit.
        return new JAXBElement<ConfigurationScenarioDeleteOpenForEditIn>(_ConfigurationScenarioOpenForEditRequest_QNAME, ConfigurationScenarioDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioChangeRequest")
    public JAXBElement<ConfigurationScenarioCreateChangeIn> createConfigurationScenarioChangeRequest(ConfigurationScenarioCreateChangeIn value) {
        // Same payload type as the create request. Only the QName marks this as a change.
        return new JAXBElement<ConfigurationScenarioCreateChangeIn>(_ConfigurationScenarioChangeRequest_QNAME, ConfigurationScenarioCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioOpenForEditResponse")
    public JAXBElement<ConfigurationScenarioOpenForEditOut> createConfigurationScenarioOpenForEditResponse(ConfigurationScenarioOpenForEditOut value) {
        // Wraps the open-for-edit response. This type is not shared.
        return new JAXBElement<ConfigurationScenarioOpenForEditOut>(_ConfigurationScenarioOpenForEditResponse_QNAME, ConfigurationScenarioOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioRevertRequest")
    public JAXBElement<ConfigurationScenarioIdentifierCollection> createConfigurationScenarioRevertRequest(ConfigurationScenarioIdentifierCollection value) {
        // Same payload type as the check request. The element name decides revert versus check.
        return new JAXBElement<ConfigurationScenarioIdentifierCollection>(_ConfigurationScenarioRevertRequest_QNAME, ConfigurationScenarioIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioQueryResponse")
    public JAXBElement<ConfigurationScenarioQueryOut> createConfigurationScenarioQueryResponse(ConfigurationScenarioQueryOut value) {
        // Wraps the query response. This type is not shared.
        return new JAXBElement<ConfigurationScenarioQueryOut>(_ConfigurationScenarioQueryResponse_QNAME, ConfigurationScenarioQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenarioReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenarioReadResponse")
    public JAXBElement<ConfigurationScenarioReadOut> createConfigurationScenarioReadResponse(ConfigurationScenarioReadOut value) {
        // Wraps the read response. This type is not shared.
        return new JAXBElement<ConfigurationScenarioReadOut>(_ConfigurationScenarioReadResponse_QNAME, ConfigurationScenarioReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationChannel }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationChannel")
    public JAXBElement<CommunicationChannel> createCommunicationChannel(CommunicationChannel value) {
        // Wraps a whole CommunicationChannel as a standalone element, so it can be marshalled on
        // its own rather than only inside a request or response. The same method name without an
        // argument builds the bean instead.
        return new JAXBElement<CommunicationChannel>(_CommunicationChannel_QNAME, CommunicationChannel.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfiguration }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration")
    public JAXBElement<IntegratedConfiguration> createIntegratedConfiguration(IntegratedConfiguration value) {
        // Standalone IntegratedConfiguration element. The 750 type has no standalone element in
        // this factory.
        return new JAXBElement<IntegratedConfiguration>(_IntegratedConfiguration_QNAME, IntegratedConfiguration.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CommunicationParty }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "CommunicationParty")
    public JAXBElement<CommunicationParty> createCommunicationParty(CommunicationParty value) {
        // Standalone CommunicationParty element. It pairs with the no-argument overload that
        // builds the bean.
        return new JAXBElement<CommunicationParty>(_CommunicationParty_QNAME, CommunicationParty.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessComponent }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessComponent")
    public JAXBElement<BusinessComponent> createBusinessComponent(BusinessComponent value) {
        // Standalone BusinessComponent element. It pairs with the no-argument overload that builds
        // the bean.
        return new JAXBElement<BusinessComponent>(_BusinessComponent_QNAME, BusinessComponent.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BusinessSystem }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "BusinessSystem")
    public JAXBElement<BusinessSystem> createBusinessSystem(BusinessSystem value) {
        // Standalone BusinessSystem element. It pairs with the no-argument overload that builds
        // the bean.
        return new JAXBElement<BusinessSystem>(_BusinessSystem_QNAME, BusinessSystem.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigurationScenario }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ConfigurationScenario")
    public JAXBElement<ConfigurationScenario> createConfigurationScenario(ConfigurationScenario value) {
        // Standalone ConfigurationScenario element. It pairs with the no-argument overload that
        // builds the bean.
        return new JAXBElement<ConfigurationScenario>(_ConfigurationScenario_QNAME, ConfigurationScenario.class, null, value);
    }

    /**
     * Create an instance of {@link SenderAgreementIdentifierCollection }
     * 
     */
    public SenderAgreementIdentifierCollection createSenderAgreementIdentifierCollection() {
        return new SenderAgreementIdentifierCollection();
    }

    /**
     * Create an instance of {@link SenderAgreementDeleteOpenForEditIn }
     * 
     */
    public SenderAgreementDeleteOpenForEditIn createSenderAgreementDeleteOpenForEditIn() {
        return new SenderAgreementDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link SenderAgreementQueryOut }
     * 
     */
    public SenderAgreementQueryOut createSenderAgreementQueryOut() {
        return new SenderAgreementQueryOut();
    }

    /**
     * Create an instance of {@link SenderAgreementOpenForEditOut }
     * 
     */
    public SenderAgreementOpenForEditOut createSenderAgreementOpenForEditOut() {
        return new SenderAgreementOpenForEditOut();
    }

    /**
     * Create an instance of {@link SenderAgreementCreateChangeIn }
     * 
     */
    public SenderAgreementCreateChangeIn createSenderAgreementCreateChangeIn() {
        return new SenderAgreementCreateChangeIn();
    }

    /**
     * Create an instance of {@link SenderAgreementReadOut }
     * 
     */
    public SenderAgreementReadOut createSenderAgreementReadOut() {
        return new SenderAgreementReadOut();
    }

    /**
     * Create an instance of {@link SenderAgreementReadIn }
     * 
     */
    public SenderAgreementReadIn createSenderAgreementReadIn() {
        return new SenderAgreementReadIn();
    }

    /**
     * Create an instance of {@link SenderAgreementQueryIn }
     * 
     */
    public SenderAgreementQueryIn createSenderAgreementQueryIn() {
        return new SenderAgreementQueryIn();
    }

    /**
     * Create an instance of {@link RestrictedSenderAgreement }
     * 
     */
    public RestrictedSenderAgreement createRestrictedSenderAgreement() {
        return new RestrictedSenderAgreement();
    }

    /**
     * Create an instance of {@link SenderAgreement }
     * 
     */
    public SenderAgreement createSenderAgreement() {
        return new SenderAgreement();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementCheckRequest")
    public JAXBElement<SenderAgreementIdentifierCollection> createSenderAgreementCheckRequest(SenderAgreementIdentifierCollection value) {
        // The sender agreement elements follow the same shared-type pattern.
        // SenderAgreementIdentifierCollection is used by both check and revert.
        return new JAXBElement<SenderAgreementIdentifierCollection>(_SenderAgreementCheckRequest_QNAME, SenderAgreementIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementDeleteRequest")
    public JAXBElement<SenderAgreementDeleteOpenForEditIn> createSenderAgreementDeleteRequest(SenderAgreementDeleteOpenForEditIn value) {
        // Shares SenderAgreementDeleteOpenForEditIn with the open-for-edit request. Only the QName
        // makes this a delete.
        return new JAXBElement<SenderAgreementDeleteOpenForEditIn>(_SenderAgreementDeleteRequest_QNAME, SenderAgreementDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementQueryResponse")
    public JAXBElement<SenderAgreementQueryOut> createSenderAgreementQueryResponse(SenderAgreementQueryOut value) {
        // Wraps the query response. This type is not shared.
        return new JAXBElement<SenderAgreementQueryOut>(_SenderAgreementQueryResponse_QNAME, SenderAgreementQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementOpenForEditRequest")
    public JAXBElement<SenderAgreementDeleteOpenForEditIn> createSenderAgreementOpenForEditRequest(SenderAgreementDeleteOpenForEditIn value) {
        // Same payload type as the delete request. Here it is sent as open-for-edit.
        return new JAXBElement<SenderAgreementDeleteOpenForEditIn>(_SenderAgreementOpenForEditRequest_QNAME, SenderAgreementDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementOpenForEditResponse")
    public JAXBElement<SenderAgreementOpenForEditOut> createSenderAgreementOpenForEditResponse(SenderAgreementOpenForEditOut value) {
        // Wraps the open-for-edit response. This type is not shared.
        return new JAXBElement<SenderAgreementOpenForEditOut>(_SenderAgreementOpenForEditResponse_QNAME, SenderAgreementOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementReadResponse")
    public JAXBElement<SenderAgreementReadOut> createSenderAgreementReadResponse(SenderAgreementReadOut value) {
        // Wraps the read response. This type is not shared.
        return new JAXBElement<SenderAgreementReadOut>(_SenderAgreementReadResponse_QNAME, SenderAgreementReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementChangeRequest")
    public JAXBElement<SenderAgreementCreateChangeIn> createSenderAgreementChangeRequest(SenderAgreementCreateChangeIn value) {
        // Shares SenderAgreementCreateChangeIn with the create request. Only the QName marks this
        // as a change.
        return new JAXBElement<SenderAgreementCreateChangeIn>(_SenderAgreementChangeRequest_QNAME, SenderAgreementCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementCreateRequest")
    public JAXBElement<SenderAgreementCreateChangeIn> createSenderAgreementCreateRequest(SenderAgreementCreateChangeIn value) {
        // Same payload type as the change request. Only the QName marks this as a create.
        return new JAXBElement<SenderAgreementCreateChangeIn>(_SenderAgreementCreateRequest_QNAME, SenderAgreementCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementRevertRequest")
    public JAXBElement<SenderAgreementIdentifierCollection> createSenderAgreementRevertRequest(SenderAgreementIdentifierCollection value) {
        // Same payload type as the check request. The element name decides revert versus check.
        return new JAXBElement<SenderAgreementIdentifierCollection>(_SenderAgreementRevertRequest_QNAME, SenderAgreementIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementQueryRequest")
    public JAXBElement<SenderAgreementQueryIn> createSenderAgreementQueryRequest(SenderAgreementQueryIn value) {
        // Wraps the query request. This type is not shared.
        return new JAXBElement<SenderAgreementQueryIn>(_SenderAgreementQueryRequest_QNAME, SenderAgreementQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SenderAgreementReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "SenderAgreementReadRequest")
    public JAXBElement<SenderAgreementReadIn> createSenderAgreementReadRequest(SenderAgreementReadIn value) {
        // Wraps the read request. This type is not shared.
        return new JAXBElement<SenderAgreementReadIn>(_SenderAgreementReadRequest_QNAME, SenderAgreementReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link ReceiverAgreementOpenForEditOut }
     * 
     */
    public ReceiverAgreementOpenForEditOut createReceiverAgreementOpenForEditOut() {
        return new ReceiverAgreementOpenForEditOut();
    }

    /**
     * Create an instance of {@link ReceiverAgreementIdentifierCollection }
     * 
     */
    public ReceiverAgreementIdentifierCollection createReceiverAgreementIdentifierCollection() {
        return new ReceiverAgreementIdentifierCollection();
    }

    /**
     * Create an instance of {@link ReceiverAgreementDeleteOpenForEditIn }
     * 
     */
    public ReceiverAgreementDeleteOpenForEditIn createReceiverAgreementDeleteOpenForEditIn() {
        return new ReceiverAgreementDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link ReceiverAgreementReadIn }
     * 
     */
    public ReceiverAgreementReadIn createReceiverAgreementReadIn() {
        return new ReceiverAgreementReadIn();
    }

    /**
     * Create an instance of {@link ReceiverAgreementCreateChangeIn }
     * 
     */
    public ReceiverAgreementCreateChangeIn createReceiverAgreementCreateChangeIn() {
        return new ReceiverAgreementCreateChangeIn();
    }

    /**
     * Create an instance of {@link ReceiverAgreementQueryIn }
     * 
     */
    public ReceiverAgreementQueryIn createReceiverAgreementQueryIn() {
        return new ReceiverAgreementQueryIn();
    }

    /**
     * Create an instance of {@link ReceiverAgreementQueryOut }
     * 
     */
    public ReceiverAgreementQueryOut createReceiverAgreementQueryOut() {
        return new ReceiverAgreementQueryOut();
    }

    /**
     * Create an instance of {@link ReceiverAgreementReadOut }
     * 
     */
    public ReceiverAgreementReadOut createReceiverAgreementReadOut() {
        return new ReceiverAgreementReadOut();
    }

    /**
     * Create an instance of {@link RestrictedReceiverAgreement }
     * 
     */
    public RestrictedReceiverAgreement createRestrictedReceiverAgreement() {
        return new RestrictedReceiverAgreement();
    }

    /**
     * Create an instance of {@link ReceiverAgreement }
     * 
     */
    public ReceiverAgreement createReceiverAgreement() {
        return new ReceiverAgreement();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementOpenForEditResponse")
    public JAXBElement<ReceiverAgreementOpenForEditOut> createReceiverAgreementOpenForEditResponse(ReceiverAgreementOpenForEditOut value) {
        // Wraps the receiver agreement open-for-edit response. This type is not shared.
        return new JAXBElement<ReceiverAgreementOpenForEditOut>(_ReceiverAgreementOpenForEditResponse_QNAME, ReceiverAgreementOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementCheckRequest")
    public JAXBElement<ReceiverAgreementIdentifierCollection> createReceiverAgreementCheckRequest(ReceiverAgreementIdentifierCollection value) {
        // Shares ReceiverAgreementIdentifierCollection with the revert request.
        return new JAXBElement<ReceiverAgreementIdentifierCollection>(_ReceiverAgreementCheckRequest_QNAME, ReceiverAgreementIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementOpenForEditRequest")
    public JAXBElement<ReceiverAgreementDeleteOpenForEditIn> createReceiverAgreementOpenForEditRequest(ReceiverAgreementDeleteOpenForEditIn value) {
        // ReceiverAgreementDeleteOpenForEditIn is shared with the delete request. Here it is sent
        // as open-for-edit.
        return new JAXBElement<ReceiverAgreementDeleteOpenForEditIn>(_ReceiverAgreementOpenForEditRequest_QNAME, ReceiverAgreementDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementRevertRequest")
    public JAXBElement<ReceiverAgreementIdentifierCollection> createReceiverAgreementRevertRequest(ReceiverAgreementIdentifierCollection value) {
        // Same payload type as the check request. The element name decides revert versus check.
        return new JAXBElement<ReceiverAgreementIdentifierCollection>(_ReceiverAgreementRevertRequest_QNAME, ReceiverAgreementIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementCreateRequest")
    public JAXBElement<ReceiverAgreementCreateChangeIn> createReceiverAgreementCreateRequest(ReceiverAgreementCreateChangeIn value) {
        // Shares ReceiverAgreementCreateChangeIn with the change request. Only the QName marks
        // this as a create.
        return new JAXBElement<ReceiverAgreementCreateChangeIn>(_ReceiverAgreementCreateRequest_QNAME, ReceiverAgreementCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementReadRequest")
    public JAXBElement<ReceiverAgreementReadIn> createReceiverAgreementReadRequest(ReceiverAgreementReadIn value) {
        // Wraps the read request. This type is not shared.
        return new JAXBElement<ReceiverAgreementReadIn>(_ReceiverAgreementReadRequest_QNAME, ReceiverAgreementReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementQueryRequest")
    public JAXBElement<ReceiverAgreementQueryIn> createReceiverAgreementQueryRequest(ReceiverAgreementQueryIn value) {
        // Wraps the query request. This type is not shared.
        return new JAXBElement<ReceiverAgreementQueryIn>(_ReceiverAgreementQueryRequest_QNAME, ReceiverAgreementQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementQueryResponse")
    public JAXBElement<ReceiverAgreementQueryOut> createReceiverAgreementQueryResponse(ReceiverAgreementQueryOut value) {
        // Wraps the query response. This type is not shared.
        return new JAXBElement<ReceiverAgreementQueryOut>(_ReceiverAgreementQueryResponse_QNAME, ReceiverAgreementQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementChangeRequest")
    public JAXBElement<ReceiverAgreementCreateChangeIn> createReceiverAgreementChangeRequest(ReceiverAgreementCreateChangeIn value) {
        // Same payload type as the create request. Only the QName marks this as a change.
        return new JAXBElement<ReceiverAgreementCreateChangeIn>(_ReceiverAgreementChangeRequest_QNAME, ReceiverAgreementCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementReadResponse")
    public JAXBElement<ReceiverAgreementReadOut> createReceiverAgreementReadResponse(ReceiverAgreementReadOut value) {
        // Wraps the read response. This type is not shared.
        return new JAXBElement<ReceiverAgreementReadOut>(_ReceiverAgreementReadResponse_QNAME, ReceiverAgreementReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverAgreementDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverAgreementDeleteRequest")
    public JAXBElement<ReceiverAgreementDeleteOpenForEditIn> createReceiverAgreementDeleteRequest(ReceiverAgreementDeleteOpenForEditIn value) {
        // Same payload type as the open-for-edit request. Only the QName makes this a delete.
        return new JAXBElement<ReceiverAgreementDeleteOpenForEditIn>(_ReceiverAgreementDeleteRequest_QNAME, ReceiverAgreementDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link IntegratedConfiguration750CreateChangeIn }
     * 
     */
    public IntegratedConfiguration750CreateChangeIn createIntegratedConfiguration750CreateChangeIn() {
        // The 750 beans are separate classes from the non-750 IntegratedConfiguration beans. A
        // value of one kind cannot be passed to the other's element factories.
        return new IntegratedConfiguration750CreateChangeIn();
    }

    /**
     * Create an instance of {@link IntegratedConfiguration750OpenForEditOut }
     * 
     */
    public IntegratedConfiguration750OpenForEditOut createIntegratedConfiguration750OpenForEditOut() {
        return new IntegratedConfiguration750OpenForEditOut();
    }

    /**
     * Create an instance of {@link IntegratedConfiguration750ReadOut }
     * 
     */
    public IntegratedConfiguration750ReadOut createIntegratedConfiguration750ReadOut() {
        return new IntegratedConfiguration750ReadOut();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationInclude }
     * 
     */
    public ReceiverDeterminationInclude createReceiverDeterminationInclude() {
        return new ReceiverDeterminationInclude();
    }

    /**
     * Create an instance of {@link Receivers750 }
     * 
     */
    public Receivers750 createReceivers750() {
        return new Receivers750();
    }

    /**
     * Create an instance of {@link RestrictedIntegratedConfiguration750 }
     * 
     */
    public RestrictedIntegratedConfiguration750 createRestrictedIntegratedConfiguration750() {
        return new RestrictedIntegratedConfiguration750();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationRule }
     * 
     */
    public ReceiverDeterminationRule createReceiverDeterminationRule() {
        return new ReceiverDeterminationRule();
    }

    /**
     * Create an instance of {@link IntegratedConfiguration750 }
     * 
     */
    public IntegratedConfiguration750 createIntegratedConfiguration750() {
        // Builds the 750 bean. Unlike IntegratedConfiguration, it has no overload that wraps it as
        // a standalone element.
        return new IntegratedConfiguration750();
    }

    /**
     * Create an instance of {@link AdvancedSettings }
     * 
     */
    public AdvancedSettings createAdvancedSettings() {
        return new AdvancedSettings();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfiguration750CreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750ChangeRequest")
    public JAXBElement<IntegratedConfiguration750CreateChangeIn> createIntegratedConfiguration750ChangeRequest(IntegratedConfiguration750CreateChangeIn value) {
        // Change and create for the 750 variant share IntegratedConfiguration750CreateChangeIn.
        // Only the QName marks this as a change.
        return new JAXBElement<IntegratedConfiguration750CreateChangeIn>(_IntegratedConfiguration750ChangeRequest_QNAME, IntegratedConfiguration750CreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfiguration750OpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750OpenForEditResponse")
    public JAXBElement<IntegratedConfiguration750OpenForEditOut> createIntegratedConfiguration750OpenForEditResponse(IntegratedConfiguration750OpenForEditOut value) {
        // Wraps the 750 open-for-edit response. It uses a type distinct from the non-750
        // open-for-edit response.
        return new JAXBElement<IntegratedConfiguration750OpenForEditOut>(_IntegratedConfiguration750OpenForEditResponse_QNAME, IntegratedConfiguration750OpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfiguration750ReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750ReadResponse")
    public JAXBElement<IntegratedConfiguration750ReadOut> createIntegratedConfiguration750ReadResponse(IntegratedConfiguration750ReadOut value) {
        // Wraps the 750 read response. It uses a type distinct from the non-750 read response.
        return new JAXBElement<IntegratedConfiguration750ReadOut>(_IntegratedConfiguration750ReadResponse_QNAME, IntegratedConfiguration750ReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IntegratedConfiguration750CreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "IntegratedConfiguration750CreateRequest")
    public JAXBElement<IntegratedConfiguration750CreateChangeIn> createIntegratedConfiguration750CreateRequest(IntegratedConfiguration750CreateChangeIn value) {
        // Same payload type as the 750 change request. Only the QName marks this as a create.
        return new JAXBElement<IntegratedConfiguration750CreateChangeIn>(_IntegratedConfiguration750CreateRequest_QNAME, IntegratedConfiguration750CreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link ReceiverDeterminationQueryOut }
     * 
     */
    public ReceiverDeterminationQueryOut createReceiverDeterminationQueryOut() {
        return new ReceiverDeterminationQueryOut();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationDeleteOpenForEditIn }
     * 
     */
    public ReceiverDeterminationDeleteOpenForEditIn createReceiverDeterminationDeleteOpenForEditIn() {
        return new ReceiverDeterminationDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationCreateChangeIn }
     * 
     */
    public ReceiverDeterminationCreateChangeIn createReceiverDeterminationCreateChangeIn() {
        return new ReceiverDeterminationCreateChangeIn();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationReadIn }
     * 
     */
    public ReceiverDeterminationReadIn createReceiverDeterminationReadIn() {
        return new ReceiverDeterminationReadIn();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationIdentifierCollection }
     * 
     */
    public ReceiverDeterminationIdentifierCollection createReceiverDeterminationIdentifierCollection() {
        return new ReceiverDeterminationIdentifierCollection();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationQueryIn }
     * 
     */
    public ReceiverDeterminationQueryIn createReceiverDeterminationQueryIn() {
        return new ReceiverDeterminationQueryIn();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationReadOut }
     * 
     */
    public ReceiverDeterminationReadOut createReceiverDeterminationReadOut() {
        return new ReceiverDeterminationReadOut();
    }

    /**
     * Create an instance of {@link ReceiverDeterminationOpenForEditOut }
     * 
     */
    public ReceiverDeterminationOpenForEditOut createReceiverDeterminationOpenForEditOut() {
        return new ReceiverDeterminationOpenForEditOut();
    }

    /**
     * Create an instance of {@link ReceiverDetermination }
     * 
     */
    public ReceiverDetermination createReceiverDetermination() {
        return new ReceiverDetermination();
    }

    /**
     * Create an instance of {@link RestrictedReceiverDetermination }
     * 
     */
    public RestrictedReceiverDetermination createRestrictedReceiverDetermination() {
        return new RestrictedReceiverDetermination();
    }

    /**
     * Create an instance of {@link LONGDescription }
     * 
     */
    public LONGDescription createLONGDescription() {
        // LONGDescription, Text and LanguageCodeContextElements come from the global subpackage. A
        // context built from this registry can therefore create them too.
        return new LONGDescription();
    }

    /**
     * Create an instance of {@link Text }
     * 
     */
    public Text createText() {
        return new Text();
    }

    /**
     * Create an instance of {@link LanguageCodeContextElements }
     * 
     */
    public LanguageCodeContextElements createLanguageCodeContextElements() {
        return new LanguageCodeContextElements();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationChangeRequest")
    public JAXBElement<ReceiverDeterminationCreateChangeIn> createReceiverDeterminationChangeRequest(ReceiverDeterminationCreateChangeIn value) {
        // Shares ReceiverDeterminationCreateChangeIn with the create request. Only the QName marks
        // this as a change.
        return new JAXBElement<ReceiverDeterminationCreateChangeIn>(_ReceiverDeterminationChangeRequest_QNAME, ReceiverDeterminationCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationQueryResponse")
    public JAXBElement<ReceiverDeterminationQueryOut> createReceiverDeterminationQueryResponse(ReceiverDeterminationQueryOut value) {
        // Wraps the query response. This type is not shared.
        return new JAXBElement<ReceiverDeterminationQueryOut>(_ReceiverDeterminationQueryResponse_QNAME, ReceiverDeterminationQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationDeleteRequest")
    public JAXBElement<ReceiverDeterminationDeleteOpenForEditIn> createReceiverDeterminationDeleteRequest(ReceiverDeterminationDeleteOpenForEditIn value) {
        // Shares ReceiverDeterminationDeleteOpenForEditIn with the open-for-edit request. Only the
        // QName makes this a delete.
        return new JAXBElement<ReceiverDeterminationDeleteOpenForEditIn>(_ReceiverDeterminationDeleteRequest_QNAME, ReceiverDeterminationDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationRevertRequest")
    public JAXBElement<ReceiverDeterminationIdentifierCollection> createReceiverDeterminationRevertRequest(ReceiverDeterminationIdentifierCollection value) {
        // Shares ReceiverDeterminationIdentifierCollection with the check request. The element
        // name decides revert versus check.
        return new JAXBElement<ReceiverDeterminationIdentifierCollection>(_ReceiverDeterminationRevertRequest_QNAME, ReceiverDeterminationIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationReadRequest")
    public JAXBElement<ReceiverDeterminationReadIn> createReceiverDeterminationReadRequest(ReceiverDeterminationReadIn value) {
        // Wraps the read request. This type is not shared.
        return new JAXBElement<ReceiverDeterminationReadIn>(_ReceiverDeterminationReadRequest_QNAME, ReceiverDeterminationReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationQueryRequest")
    public JAXBElement<ReceiverDeterminationQueryIn> createReceiverDeterminationQueryRequest(ReceiverDeterminationQueryIn value) {
        // Wraps the query request. This type is not shared.
        return new JAXBElement<ReceiverDeterminationQueryIn>(_ReceiverDeterminationQueryRequest_QNAME, ReceiverDeterminationQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationOpenForEditRequest")
    public JAXBElement<ReceiverDeterminationDeleteOpenForEditIn> createReceiverDeterminationOpenForEditRequest(ReceiverDeterminationDeleteOpenForEditIn value) {
        // Same payload type as the delete request. Here it is sent as open-for-edit.
        return new JAXBElement<ReceiverDeterminationDeleteOpenForEditIn>(_ReceiverDeterminationOpenForEditRequest_QNAME, ReceiverDeterminationDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationCheckRequest")
    public JAXBElement<ReceiverDeterminationIdentifierCollection> createReceiverDeterminationCheckRequest(ReceiverDeterminationIdentifierCollection value) {
        // Same payload type as the revert request.
        return new JAXBElement<ReceiverDeterminationIdentifierCollection>(_ReceiverDeterminationCheckRequest_QNAME, ReceiverDeterminationIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationOpenForEditResponse")
    public JAXBElement<ReceiverDeterminationOpenForEditOut> createReceiverDeterminationOpenForEditResponse(ReceiverDeterminationOpenForEditOut value) {
        // Wraps the open-for-edit response. This type is not shared.
        return new JAXBElement<ReceiverDeterminationOpenForEditOut>(_ReceiverDeterminationOpenForEditResponse_QNAME, ReceiverDeterminationOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationReadResponse")
    public JAXBElement<ReceiverDeterminationReadOut> createReceiverDeterminationReadResponse(ReceiverDeterminationReadOut value) {
        // Wraps the read response. This type is not shared.
        return new JAXBElement<ReceiverDeterminationReadOut>(_ReceiverDeterminationReadResponse_QNAME, ReceiverDeterminationReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReceiverDeterminationCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "ReceiverDeterminationCreateRequest")
    public JAXBElement<ReceiverDeterminationCreateChangeIn> createReceiverDeterminationCreateRequest(ReceiverDeterminationCreateChangeIn value) {
        // Same payload type as the change request. Only the QName marks this as a create.
        return new JAXBElement<ReceiverDeterminationCreateChangeIn>(_ReceiverDeterminationCreateRequest_QNAME, ReceiverDeterminationCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link InterfaceDeterminationCreateChangeIn }
     * 
     */
    public InterfaceDeterminationCreateChangeIn createInterfaceDeterminationCreateChangeIn() {
        return new InterfaceDeterminationCreateChangeIn();
    }

    /**
     * Create an instance of {@link InterfaceDeterminationDeleteOpenForEditIn }
     * 
     */
    public InterfaceDeterminationDeleteOpenForEditIn createInterfaceDeterminationDeleteOpenForEditIn() {
        return new InterfaceDeterminationDeleteOpenForEditIn();
    }

    /**
     * Create an instance of {@link InterfaceDeterminationReadOut }
     * 
     */
    public InterfaceDeterminationReadOut createInterfaceDeterminationReadOut() {
        return new InterfaceDeterminationReadOut();
    }

    /**
     * Create an instance of {@link InterfaceDeterminationIdentifierCollection }
     * 
     */
    public InterfaceDeterminationIdentifierCollection createInterfaceDeterminationIdentifierCollection() {
        return new InterfaceDeterminationIdentifierCollection();
    }

    /**
     * Create an instance of {@link InterfaceDeterminationReadIn }
     * 
     */
    public InterfaceDeterminationReadIn createInterfaceDeterminationReadIn() {
        return new InterfaceDeterminationReadIn();
    }

    /**
     * Create an instance of {@link InterfaceDeterminationOpenForEditOut }
     * 
     */
    public InterfaceDeterminationOpenForEditOut createInterfaceDeterminationOpenForEditOut() {
        return new InterfaceDeterminationOpenForEditOut();
    }

    /**
     * Create an instance of {@link InterfaceDeterminationQueryIn }
     * 
     */
    public InterfaceDeterminationQueryIn createInterfaceDeterminationQueryIn() {
        return new InterfaceDeterminationQueryIn();
    }

    /**
     * Create an instance of {@link InterfaceDeterminationQueryOut }
     * 
     */
    public InterfaceDeterminationQueryOut createInterfaceDeterminationQueryOut() {
        return new InterfaceDeterminationQueryOut();
    }

    /**
     * Create an instance of {@link RestrictedInterfaceDetermination }
     * 
     */
    public RestrictedInterfaceDetermination createRestrictedInterfaceDetermination() {
        return new RestrictedInterfaceDetermination();
    }

    /**
     * Create an instance of {@link InterfaceDeterminationRule }
     * 
     */
    public InterfaceDeterminationRule createInterfaceDeterminationRule() {
        return new InterfaceDeterminationRule();
    }

    /**
     * Create an instance of {@link InterfaceDetermination }
     * 
     */
    public InterfaceDetermination createInterfaceDetermination() {
        return new InterfaceDetermination();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationDeleteRequest")
    public JAXBElement<InterfaceDeterminationDeleteOpenForEditIn> createInterfaceDeterminationDeleteRequest(InterfaceDeterminationDeleteOpenForEditIn value) {
        // Shares InterfaceDeterminationDeleteOpenForEditIn with the open-for-edit request. Only
        // the QName makes this a delete.
        return new JAXBElement<InterfaceDeterminationDeleteOpenForEditIn>(_InterfaceDeterminationDeleteRequest_QNAME, InterfaceDeterminationDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationChangeRequest")
    public JAXBElement<InterfaceDeterminationCreateChangeIn> createInterfaceDeterminationChangeRequest(InterfaceDeterminationCreateChangeIn value) {
        // Shares InterfaceDeterminationCreateChangeIn with the create request. Only the QName
        // marks this as a change.
        return new JAXBElement<InterfaceDeterminationCreateChangeIn>(_InterfaceDeterminationChangeRequest_QNAME, InterfaceDeterminationCreateChangeIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationReadOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationReadResponse")
    public JAXBElement<InterfaceDeterminationReadOut> createInterfaceDeterminationReadResponse(InterfaceDeterminationReadOut value) {
        // Wraps the read response. This type is not shared.
        return new JAXBElement<InterfaceDeterminationReadOut>(_InterfaceDeterminationReadResponse_QNAME, InterfaceDeterminationReadOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationReadIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationReadRequest")
    public JAXBElement<InterfaceDeterminationReadIn> createInterfaceDeterminationReadRequest(InterfaceDeterminationReadIn value) {
        // Wraps the read request. This type is not shared.
        return new JAXBElement<InterfaceDeterminationReadIn>(_InterfaceDeterminationReadRequest_QNAME, InterfaceDeterminationReadIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationCheckRequest")
    public JAXBElement<InterfaceDeterminationIdentifierCollection> createInterfaceDeterminationCheckRequest(InterfaceDeterminationIdentifierCollection value) {
        // Shares InterfaceDeterminationIdentifierCollection with the revert request.
        return new JAXBElement<InterfaceDeterminationIdentifierCollection>(_InterfaceDeterminationCheckRequest_QNAME, InterfaceDeterminationIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationOpenForEditOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationOpenForEditResponse")
    public JAXBElement<InterfaceDeterminationOpenForEditOut> createInterfaceDeterminationOpenForEditResponse(InterfaceDeterminationOpenForEditOut value) {
        // Wraps the open-for-edit response. This type is not shared.
        return new JAXBElement<InterfaceDeterminationOpenForEditOut>(_InterfaceDeterminationOpenForEditResponse_QNAME, InterfaceDeterminationOpenForEditOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationDeleteOpenForEditIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationOpenForEditRequest")
    public JAXBElement<InterfaceDeterminationDeleteOpenForEditIn> createInterfaceDeterminationOpenForEditRequest(InterfaceDeterminationDeleteOpenForEditIn value) {
        // Same payload type as the delete request. Here it is sent as open-for-edit.
        return new JAXBElement<InterfaceDeterminationDeleteOpenForEditIn>(_InterfaceDeterminationOpenForEditRequest_QNAME, InterfaceDeterminationDeleteOpenForEditIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationIdentifierCollection }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationRevertRequest")
    public JAXBElement<InterfaceDeterminationIdentifierCollection> createInterfaceDeterminationRevertRequest(InterfaceDeterminationIdentifierCollection value) {
        // Same payload type as the check request. The element name decides revert versus check.
        return new JAXBElement<InterfaceDeterminationIdentifierCollection>(_InterfaceDeterminationRevertRequest_QNAME, InterfaceDeterminationIdentifierCollection.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationQueryIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationQueryRequest")
    public JAXBElement<InterfaceDeterminationQueryIn> createInterfaceDeterminationQueryRequest(InterfaceDeterminationQueryIn value) {
        // Wraps the query request. This type is not shared.
        return new JAXBElement<InterfaceDeterminationQueryIn>(_InterfaceDeterminationQueryRequest_QNAME, InterfaceDeterminationQueryIn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationQueryOut }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationQueryResponse")
    public JAXBElement<InterfaceDeterminationQueryOut> createInterfaceDeterminationQueryResponse(InterfaceDeterminationQueryOut value) {
        // Wraps the query response. This type is not shared.
        return new JAXBElement<InterfaceDeterminationQueryOut>(_InterfaceDeterminationQueryResponse_QNAME, InterfaceDeterminationQueryOut.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link InterfaceDeterminationCreateChangeIn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS", name = "InterfaceDeterminationCreateRequest")
    public JAXBElement<InterfaceDeterminationCreateChangeIn> createInterfaceDeterminationCreateRequest(InterfaceDeterminationCreateChangeIn value) {
        // Same payload type as the change request. Only the QName marks this as a create.
        return new JAXBElement<InterfaceDeterminationCreateChangeIn>(_InterfaceDeterminationCreateRequest_QNAME, InterfaceDeterminationCreateChangeIn.class, null, value);
    }

}
