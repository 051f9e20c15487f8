/*
 * Describes one transport in a registry: its transport information, the transported and generated
 * object references, the tracked version ids, and the warning and error texts. The map builders
 * key references by the object id in hex and collapse duplicates under one rule.
 * retrieveLinkedVersionIds uses those maps to pick the references to link, depending on the
 * transport direction. The two list getters replace a null list with an empty one that is kept in
 * the field.
 */
package com.garravan.irt.pro.ejbclient.dto;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.pro.exception.ProApiException;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.core.transport.api.constants.TransportDirection;
import com.sap.aii.ib.core.transport.api.transportInfo.TpInformation;
import com.sap.aii.ib.core.versioning.EVersionState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@Getter
@Setter
@ToString
@Slf4j
public class ProTransport implements Serializable {

    private RegistryType registryType;
    private TpInformation transportInformation;
    private List<XiReference> transportedObjects;
    private List<XiReference> generatedObjects;
    private List<String> trackedObjectVersionIds;
    private String warnings;
    private String errors;
    private boolean needToDoSynchronization;

    /**
     * Replaces Lombok's getter: a null list is swapped for a stored empty list, so callers can add
     * to the returned list. The map builders read the fields directly and can still see null.
     */
    public List<XiReference> getTransportedObjects() {
        if (transportedObjects == null) {
            transportedObjects = new ArrayList<>();
        }
        return transportedObjects;
    }

    public List<XiReference> getGeneratedObjects() {
        if (generatedObjects == null) {
            generatedObjects = new ArrayList<>();
        }
        return generatedObjects;
    }

    /**
     * Keys each transported reference by its object id in hex, with at most one reference per id.
     */
    public Map<String, XiReference> buildExternalObjectIdToTransportedObjectMap() {
        return buildExternalObjectIdToXiReferenceMap(transportedObjects);
    }

    public Map<String, XiReference> buildExternalObjectIdToGeneratedObjectMap() {
        return buildExternalObjectIdToXiReferenceMap(generatedObjects);
    }

    /**
     * Retrieves XiReferences that should be linked to the tracked object.
     * For an export transport the transported objects are used.
     * For an import transport the generated objects are used if there are any,
     * otherwise the transported objects are used.
     */
    public List<XiReference> retrieveLinkedVersionIds() {
        Collection<XiReference> xiReferences;
        // transportInformation must be set before this call. Because the references come from the
        // maps, each object id appears once, and the order follows the HashMap rather than the
        // input list.
        if (TransportDirection.EXPORT_MODE.equals(transportInformation.getTransportDirection())) {
            xiReferences = buildExternalObjectIdToTransportedObjectMap().values();
        } else {
            if (CollectionUtils.isNotEmpty(generatedObjects)) {
                xiReferences = buildExternalObjectIdToGeneratedObjectMap().values();
            } else {
                // This branch is also taken when generatedObjects is null.
                log.warn("Transport {} doesn't have generated objects, so transported objects will be used instead", transportInformation.getTransportId().toString());
                xiReferences = buildExternalObjectIdToTransportedObjectMap().values();
            }
        }
        // Copies the map's values into a new list that the caller can modify without touching the
        // map.
        return new ArrayList<>(xiReferences);
    }

    /**
     * A null or empty list returns an empty map without reading transportInformation. Any failure
     * on a single reference is collected, and after the loop all failures are thrown together.
     */
    private Map<String, XiReference> buildExternalObjectIdToXiReferenceMap(List<XiReference> xiReferences) {
        Map<String, XiReference> externalIdToReferenceMap = new HashMap<>();
        if (CollectionUtils.isEmpty(xiReferences)) {
            return externalIdToReferenceMap;
        }
        List<String> errorLog = new ArrayList<>();
        // Each error line gets an HH:mm:ss prefix taken at the moment of the failure.
        FastDateFormat logTimeFormat = FastDateFormat.getInstance("HH:mm:ss");
        xiReferences.forEach(xiReference -> {
            try {
                String key = xiReference.getKey().getObjectId().toHexString();
                // On a duplicate id, the later reference replaces the stored one only if the
                // stored one is CLOSED. For example, [A closed, A open] keeps A open, [A open, A
                // closed] keeps A open, and [A closed 1, A closed 2, A closed 3] keeps closed 3.
                if (externalIdToReferenceMap.containsKey(key)) {
                    XiReference previouslyAddedXiReference = externalIdToReferenceMap.get(key);
                    if (previouslyAddedXiReference.getVersionSpecifier().getVersionState().equals(EVersionState.CLOSED)) {
                        externalIdToReferenceMap.put(key, xiReference);
                    }
                } else {
                    externalIdToReferenceMap.put(key, xiReference);
                }
            } catch (Exception ex) {
                String errorMessage = String.format(
                    "%s: Couldn't fetch object id from transported object %s (transport id: %s): %s",
                    logTimeFormat.format(new Date()),
                    xiReference,
                    transportInformation.getTransportId().toHexString(),
                    ExceptionUtils.getRootCause(ex)
                );
                log.warn(errorMessage);
                errorLog.add(errorMessage);
            }
        });
        // If any reference failed, the partly built map is discarded and a single ProApiException
        // lists every error line.
        if (CollectionUtils.isNotEmpty(errorLog)) {
            throw new ProApiException(String.format(
                "Some errors occurred while fetching object ids from attached objects of transport with id %s:\n%s",
                transportInformation.getTransportId().toHexString(),
                StringUtils.join(errorLog, "\n")
            ));
        }
        return externalIdToReferenceMap;
    }
}
