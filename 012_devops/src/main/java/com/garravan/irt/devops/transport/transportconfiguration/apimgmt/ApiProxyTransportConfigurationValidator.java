/*
 * Checks an API proxy transport configuration against a landscape and reports each landscape item
 * that has no usable target endpoint value. The public validate method first maps item ids to
 * items, then gathers the distinct non-blank required-parameter values per item from the target
 * endpoint properties, and finally turns every item whose set stayed empty into one validation
 * error. The validator keeps no state between calls, so one instance can serve many validations.
 */
package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ApiProxyTransportConfigurationValidator {

    /**
     * Matches names with exactly one dot-free, non-empty middle segment, such as
     * targetEndpoint.ep1.url. A two-part name like targetEndpoint.url or a dotted middle like
     * targetEndpoint.a.b.url does not match.
     */
    private static final Pattern REQUIRED_PARAMETER_PATTERN = Pattern.compile("^targetEndpoint\\.[^.]+\\.(url|" +
        "targetAPIProxyName|provider_id)$");
    /**
     * Identifies the provider_id variant, whose literal "NONE" value is not counted as present.
     */
    private static final Pattern PROVIDER_ID_PATTERN = Pattern.compile("^targetEndpoint\\.[^.]+\\.provider_id$");
    /**
     * Used only to build the error text; as a HashSet, the order of these names in the message is
     * not fixed.
     */
    private static final Set<String> REQUIRED_PARAMETERS = SetUtils.hashSet("targetEndpoint.url",
        "targetEndpoint.targetAPIProxyName", "targetEndpoint.provider_id");

    /**
     * Returns an empty list when every landscape item has at least one accepted value.
     */
    public List<TransportConfigurationValidationError> validate(ApiProxyTransportConfigurationData transportConfigurationData,
                                                                Landscape landscape, TrackedObject sourceApiProxyTrackedObject) {
        Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap =
            Utils.buildIdToObjectMap(landscape.getLandscapeItems(), AbstractEntity::getId);
        Map<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValuesMap
            = getLandscapeItemIdToSetOfRequiredParameterValuesMap(transportConfigurationData,
            landscapeItemIdToLandscapeItemMap.keySet());
        return getValidationErrors(landscapeItemIdToSetOfRequiredParameterValuesMap,
            landscapeItemIdToLandscapeItemMap, landscape, sourceApiProxyTrackedObject);
    }

    /**
     * Starts every item with an empty set, so items with no matching parameter still reach the
     * error check instead of being missing from the map.
     */
    private Map<String, Set<String>> getLandscapeItemIdToSetOfRequiredParameterValuesMap
        (ApiProxyTransportConfigurationData transportConfigurationData, Set<String> landscapeItemIds) {
        Map<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValuesMap = new HashMap<>();
        landscapeItemIds
            .forEach(key -> landscapeItemIdToSetOfRequiredParameterValuesMap.put(key, new HashSet<>()));

        for (TransportConfigurationParameterData parameterData : transportConfigurationData.getTargetEndPointProperties()) {
            String parameterName =
                parameterData.getTransportConfigurationParameterMetadata().getParameterName();
            // Parameters with other names are ignored entirely and cannot satisfy the requirement.
            if (REQUIRED_PARAMETER_PATTERN.matcher(parameterName).matches()) {
                // For example, targetEndpoint.ep1.provider_id gives false here, so a "NONE" value
                // is dropped, while targetEndpoint.ep1.url gives true and keeps "NONE".
                boolean doAddNoneValue = !PROVIDER_ID_PATTERN.matcher(parameterName).matches();

                processRequiredParameter(parameterData, landscapeItemIdToSetOfRequiredParameterValuesMap,
                    doAddNoneValue);
            }
        }
        return landscapeItemIdToSetOfRequiredParameterValuesMap;
    }

    /**
     * Adds this parameter's value to each item's set when it is acceptable; sets collapse repeated
     * values, since only emptiness is checked later.
     */
    private void processRequiredParameter(TransportConfigurationParameterData parameterData,
                                          Map<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValuesMap,
                                          boolean doAddNoneValue) {
        for (Map.Entry<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValues
            : landscapeItemIdToSetOfRequiredParameterValuesMap.entrySet()
        ) {
            String landscapeItemId = landscapeItemIdToSetOfRequiredParameterValues.getKey();
            Set<String> requiredParameterValues = landscapeItemIdToSetOfRequiredParameterValues.getValue();
            String parameterValue = parameterData.getLandscapeItemIdToValue().get(landscapeItemId);
            // Blank values are never added, and the isBlank check also covers items with no value
            // in this parameter. Example: item A with only provider_id = "NONE" ends with an empty
            // set; url = "NONE" would fill it.
            if (!StringUtils.isBlank(parameterValue)
                && (doAddNoneValue || !"NONE".equals(parameterValue))) {
                requiredParameterValues.add(parameterValue);
            }
        }
    }

    /**
     * Each error carries the whole landscape and the source tracked object, plus a message naming
     * the item.
     */
    private List<TransportConfigurationValidationError> getValidationErrors(
        Map<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValuesMap, Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap,
        Landscape landscape, TrackedObject sourceTrackedObject
    ) {
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors = new ArrayList<>();
        for (Map.Entry<String, Set<String>> landscapeItemIdToSetOfRequiredParameterValues
            : landscapeItemIdToSetOfRequiredParameterValuesMap.entrySet()
        ) {
            String landscapeItemId = landscapeItemIdToSetOfRequiredParameterValues.getKey();
            Set<String> requiredParameterValues = landscapeItemIdToSetOfRequiredParameterValues.getValue();
            // One error per item at most, however many parameters are missing.
            if (requiredParameterValues.isEmpty()) {
                // The item lookup assumes every key in the values map came from the landscape's
                // item map, which holds because the sets were seeded from that map's keys.
                String validationError = String.format(
                    "One of the parameters: " + StringUtils.join(REQUIRED_PARAMETERS, ", ") + " should be not empty" +
                        " or not 'NONE' (it relates only to targetEndpoint.provider_id) on %s (%s)",
                    landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getAgentSystemId(),
                    landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getSystemDescription());
                transportConfigurationValidationErrors
                    .add(new TransportConfigurationValidationError(
                            landscape,
                            sourceTrackedObject,
                            validationError
                        )
                    );
            }
        }
        return transportConfigurationValidationErrors;
    }



}
