/*
 * Checks a transport's source items and records each error twice, in the returned result and in
 * the item's own additional data, then saves the items and the transport's valid flag. The
 * id-based entry point loads the transport and hands it to the entity-based one. The steps run in
 * a fixed order: reset the old errors and test the tracked objects, then the denying-rules check,
 * then persistence.
 */
package com.garravan.irt.devops.transport.validation;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.DenyingRulesValidator;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Validates a transport before it is approved or imported: every source item must still point to
 * its tracked object, and no source object may be denied or excluded from transport on the
 * landscape. The outcome is stored on the transport (valid flag) and on its source items
 * (validation errors).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportValidationService {

    private final TransportSearchService transportSearchService;
    private final TransportDao transportDao;
    private final DenyingRulesValidator denyingRulesValidator;

    @Transactional
    public TransportValidationResult validateTransport(String transportId, String organizationId, boolean batchMode) {
        // Loads the transport through the search service, limited to the organization, and leaves
        // all the work to the overload below.
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        return validateTransport(transport, batchMode);
    }

    @Transactional
    public TransportValidationResult validateTransport(Transport transport, boolean batchMode) {
        log.debug("#validateTransport: transport={}", transport.getTechnicalTransportId());
        TransportValidationResult transportValidationResult = new TransportValidationResult(transport.getId());

        for (TransportItem sourceTransportItem : transport.getSourceTransportItems()) {
            // Errors from an earlier run are cleared first, so an item that is now fine is saved
            // below without old messages.
            sourceTransportItem.getDeserializedAdditionalData().getValidationErrors().clear();
            // A null tracked object fails the item; the message names the item's tracked-object
            // id.
            if (sourceTransportItem.getTrackedObject() == null) {
                String errorMessage = String.format("Tracked object %s of the transport item doesn't exist anymore", sourceTransportItem.getTrackedObjectId());
                transportValidationResult.setValid(false);
                transportValidationResult.getValidationErrors().add(errorMessage);
                sourceTransportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMessage);
            }
        }

        // Runs after the reset loop so that what it records is not wiped by it; it gets the same
        // result object and transport.
        denyingRulesValidator.requireThatTransportDoesntHaveDeniedOrExcludedObjects(transportValidationResult, transport, batchMode);

        for (TransportItem sourceTransportItem : transport.getSourceTransportItems()) {
            // The errors were changed in the deserialized form, so they are serialized back before
            // the update writes the item.
            sourceTransportItem.serializeAdditionalData();
            transportDao.updateTransportItem(sourceTransportItem, batchMode);
        }
        // The transport's flag follows the result, so a transport becomes valid again when a later
        // run finds no error.
        transport.setValid(transportValidationResult.isValid());
        transportDao.update(transport, batchMode);
        log.debug("Transport {} validated: {}", transport.getTechnicalTransportId(), transportValidationResult);
        return transportValidationResult;
    }
}
