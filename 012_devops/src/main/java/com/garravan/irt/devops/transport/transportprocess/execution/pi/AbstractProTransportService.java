/*
 * Collects the dependencies that a family of transport services shares: a client for each kind of
 * directory object, three change-list collaborators, a JAXB marshaller, a projection service, a
 * scenario transport service, and a source-object-state processor for each object kind. It
 * declares no methods. Its only work is the constructor, which hands the persistence, landscape
 * and JSON dependencies to AbstractTransportService and keeps the rest in protected final fields
 * that subclasses read directly. Because the class is abstract and package-private, only
 * subclasses in this package can extend it. Every reference is set once during construction and
 * never reassigned.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.AbstractTransportService;
import com.garravan.irt.devops.transport.pro.ConfigurationScenarioTransportService;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProChannelSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProComponentSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProPartySourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProReceiverAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProScenarioSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSenderAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import lombok.extern.slf4j.Slf4j;

import org.springframework.oxm.jaxb.Jaxb2Marshaller;

@Slf4j
abstract class AbstractProTransportService extends AbstractTransportService {

    /**
     * These directory clients are final and assigned exactly once in the constructor, so
     * subclasses can call them but can never swap them out.
     */
    protected final CommunicationPartyClient communicationPartyClient;
    protected final CommunicationChannelClient communicationChannelClient;
    protected final BusinessComponentClient businessComponentClient;
    protected final BusinessSystemClient businessSystemClient;
    protected final IntegratedConfigurationClient integratedConfigurationClient;
    /**
     * Both integrated-configuration clients are held, each in its own field; nothing in this class
     * chooses between them, so that choice falls to the subclasses.
     */
    protected final IntegratedConfiguration750Client integratedConfiguration750Client;
    protected final ConfigurationScenarioClient configurationScenarioClient;
    protected final SenderAgreementClient senderAgreementClient;
    protected final ReceiverAgreementClient receiverAgreementClient;
    /**
     * These three change-list collaborators (the directory client, the bean client and
     * ChangeListManager) are only stored here, so any ordering of change-list operations is up to
     * the subclasses that use them.
     */
    protected final ChangeListClient changeListClient;
    protected final ChangeListMgmtBeanClient changeListMgmtBeanClient;
    protected final ProSimpleQueryClient proSimpleQueryClient;
    protected final ChangeListManager changeListManager;
    /**
     * A single marshaller instance is shared by all subclasses, and this class does not configure
     * it, so the bean passed in determines which JAXB types it can bind.
     */
    protected final Jaxb2Marshaller integrationDirectoryMarshaller;
    protected final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;
    protected final ConfigurationScenarioTransportService configurationScenarioTransportService;
    /**
     * There are eight processors, one for each object kind: party, component, system, channel,
     * ico, sender agreement, receiver agreement and scenario. Adding a kind means adding a field,
     * a constructor parameter and an assignment.
     */
    protected final ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor;
    protected final ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor;
    protected final ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor;
    protected final ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor;
    protected final ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor;
    protected final ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor;
    protected final ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor;
    protected final ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor;

    /**
     * The constructor is protected, so only subclasses invoke it. Each of its 37 parameters goes
     * to exactly one place: 13 are passed to the superclass and 24 are stored in this class's
     * fields. Because the parameter order matches neither the field order nor the super argument
     * order, arguments must be matched by name when a subclass forwards them.
     */
    protected AbstractProTransportService(
        TrackedObjectsMapper trackedObjectsMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        LandscapeService landscapeService,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        TicketMapper ticketMapper,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        ChangeListMgmtBeanClient changeListMgmtBeanClient,
        CommunicationChannelClient communicationChannelClient,
        CommunicationPartyClient communicationPartyClient,
        BusinessComponentClient businessComponentClient,
        BusinessSystemClient businessSystemClient,
        ProSimpleQueryClient proSimpleQueryClient,
        ChangeListManager changeListManager,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        IntegratedConfigurationClient integratedConfigurationClient,
        ConfigurationScenarioClient configurationScenarioClient,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        ChangeListClient changeListClient,
        ObjectMapper jsonObjectMapper,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TrackedObjectDao trackedObjectDao,
        Jaxb2Marshaller integrationDirectoryMarshaller,
        ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
        ConfigurationScenarioTransportService configurationScenarioTransportService,
        ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor,
        ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor,
        ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor,
        ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor,
        ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor,
        ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor,
        ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor,
        ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor
    ) {
        // The super call must come first. It passes the mappers, DAOs, landscape service, JSON
        // mapper and configuration service in the order the superclass expects, which differs from
        // this constructor's own parameter list. A new shared dependency therefore has to be added
        // to both signatures in matching positions.
        super(
            ticketMapper,
            trackedObjectsMapper,
            blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            landscapeService,
            jsonObjectMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            transportConfigurationSimpleService,
            agentDao
        );
        // These assignments make no null checks and store each reference as given, so a missing
        // dependency shows up only when a subclass first uses that field.
        this.changeListMgmtBeanClient = changeListMgmtBeanClient;
        this.communicationChannelClient = communicationChannelClient;
        this.communicationPartyClient = communicationPartyClient;
        this.businessComponentClient = businessComponentClient;
        this.businessSystemClient = businessSystemClient;
        this.integratedConfiguration750Client = integratedConfiguration750Client;
        this.integratedConfigurationClient = integratedConfigurationClient;
        this.configurationScenarioClient = configurationScenarioClient;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.senderAgreementClient = senderAgreementClient;
        this.receiverAgreementClient = receiverAgreementClient;
        this.changeListClient = changeListClient;
        this.changeListManager = changeListManager;
        this.integrationDirectoryMarshaller = integrationDirectoryMarshaller;
        // The projection and scenario transport services are stored with the clients, so
        // subclasses can combine directory reads with these higher-level services without looking
        // them up separately.
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
        this.configurationScenarioTransportService = configurationScenarioTransportService;
        this.proPartySourceObjectStateProcessor = proPartySourceObjectStateProcessor;
        this.proComponentSourceObjectStateProcessor = proComponentSourceObjectStateProcessor;
        this.proSystemSourceObjectStateProcessor = proSystemSourceObjectStateProcessor;
        this.proChannelSourceObjectStateProcessor = proChannelSourceObjectStateProcessor;
        this.proIcoSourceObjectStateProcessor = proIcoSourceObjectStateProcessor;
        this.proSenderAgreementSourceObjectStateProcessor = proSenderAgreementSourceObjectStateProcessor;
        this.proReceiverAgreementSourceObjectStateProcessor = proReceiverAgreementSourceObjectStateProcessor;
        // This is the last of the 24 assignments. A final field left unassigned would fail
        // compilation, so any new field needs its assignment added here.
        this.proScenarioSourceObjectStateProcessor = proScenarioSourceObjectStateProcessor;
    }
}
