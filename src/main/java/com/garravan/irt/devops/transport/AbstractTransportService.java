/*
 * Base class that holds the shared collaborators of transport services: mappers, DAO wrappers, the
 * landscape service, a Jackson ObjectMapper for JSON and the transport configuration service.
 * Subclasses pass every collaborator through the single protected constructor and then use the
 * protected final fields directly. The class has no behavior of its own, so there is no call order
 * to respect and no state beyond these references.
 */
package com.garravan.irt.devops.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;

/**
 * Common collaborators of the platform transport services (mappers, DAO wrappers, landscape
 * service, JSON mapper and transport configurations).
 */
public abstract class AbstractTransportService {

    /**
     * The mappers here and the DAO wrappers further down are both exposed, so a subclass can call
     * either the mapper or the wrapper directly.
     */
    protected final TicketMapper ticketMapper;
    protected final TrackedObjectsMapper trackedObjectsMapper;
    protected final BlobStoreEntryMapper blobStoreEntryMapper;
    protected final TransportConfigurationMapper transportConfigurationMapper;
    protected final AgentMapper agentMapper;
    protected final LandscapeService landscapeService;
    /**
     * Jackson mapper for JSON work in subclasses. Any configuration it carries comes from whoever
     * builds the service, not from this class.
     */
    protected final ObjectMapper jsonObjectMapper;
    protected final TrackedObjectDao trackedObjectDao;
    protected final TransportDao transportDao;
    protected final TicketDao ticketDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TransportConfigurationSimpleService transportConfigurationSimpleService;
    protected final AgentDao agentDao;

    /**
     * Protected, so only subclasses can call it. Every argument is stored as given with no null
     * check, so a missing collaborator only fails later, when a subclass first uses that field.
     * Adding a collaborator means changing this signature and every subclass constructor that
     * calls it.
     */
    protected AbstractTransportService(
        TicketMapper ticketMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        AgentMapper agentMapper,
        LandscapeService landscapeService,
        ObjectMapper jsonObjectMapper,
        TrackedObjectDao trackedObjectDao,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        AgentDao agentDao
    ) {
        // All fields are final and assigned once here, so subclasses cannot swap a collaborator
        // after construction.
        this.ticketMapper = ticketMapper;
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.transportConfigurationMapper = transportConfigurationMapper;
        this.agentMapper = agentMapper;
        this.landscapeService = landscapeService;
        this.jsonObjectMapper = jsonObjectMapper;
        this.trackedObjectDao = trackedObjectDao;
        this.transportDao = transportDao;
        this.ticketDao = ticketDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
        this.agentDao = agentDao;
    }
}
