/*
 * Reads and writes key value maps and their values through the shared IntegrationRestClient
 * against IntegrationApi.API_MANAGEMENT. Lookups of a single map or value treat HTTP 404 as
 * absence. This lets createOrUpdateKeyMapEntryValue probe with a GET and then choose PUT on the
 * value's own path or POST on the value collection. createNewKeyMapEntry always creates a map with
 * no values.
 */
package com.garravan.integration.apimgmt.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeKey;

import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Key value maps of the API portal.
 * <ul>
 * <li>GET /apiportal/api/1.0/Management.svc/KeyMapEntries  entries {name, scope, encrypted, life_cycle:{changed_by, changed_at}}</li>
 * <li>GET /apiportal/api/1.0/Management.svc/KeyMapEntries('{map}')  404 = no such map</li>
 * <li>POST /apiportal/api/1.0/Management.svc/KeyMapEntries  body {name, scope, encrypted, keyMapEntryValues:[]}</li>
 * <li>GET /apiportal/api/1.0/Management.svc/KeyMapEntryValues(map_name='{map}',name='{key}')  404 = no such key</li>
 * <li>PUT /apiportal/api/1.0/Management.svc/KeyMapEntryValues(map_name='{map}',name='{key}')  body {map_name, name, value}</li>
 * <li>POST /apiportal/api/1.0/Management.svc/KeyMapEntryValues  body {map_name, name, value}</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class KeyMapEntriesClient {

    /**
     * Collection paths under the API_MANAGEMENT base; single maps and values are addressed by
     * OData keys appended to them.
     */
    private static final String KEY_MAP_ENTRIES = "/Management.svc/KeyMapEntries";
    private static final String KEY_MAP_ENTRY_VALUES = "/Management.svc/KeyMapEntryValues";

    private final IntegrationRestClient integrationRestClient;

    public List<KeyMapEntryMetaData> getKeyMapEntryMetaDataList(RequestContext requestContext) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.API_MANAGEMENT, KEY_MAP_ENTRIES),
            KeyMapEntryMetaData.class
        );
    }

    /**
     * @return the map, or null when there is none with this name
     */
    public KeyMapEntryMetaData getKeyMapEntryMetaData(String keyMapName, RequestContext requestContext) {
        try {
            // For the map Routes the path ends in KeyMapEntries('Routes'), with the name first
            // passed through encodeKey.
            return IntegrationRestClient.readEntity(
                integrationRestClient.getJson(requestContext, IntegrationApi.API_MANAGEMENT, KEY_MAP_ENTRIES + "('" + encodeKey(keyMapName) + "')"),
                KeyMapEntryMetaData.class
            );
        } catch (HttpClientErrorException.NotFound ex) {
            return null;
        }
    }

    public void createNewKeyMapEntry(KeyMapEntryMetaData keyMapEntryMetaData, RequestContext requestContext) {
        // LinkedHashMap keeps the body fields in insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", keyMapEntryMetaData.getName());
        body.put("scope", keyMapEntryMetaData.getScope());
        body.put("encrypted", keyMapEntryMetaData.isEncrypted());
        // Values are not sent with the map; they are added one by one through
        // createOrUpdateKeyMapEntryValue.
        body.put("keyMapEntryValues", List.of());
        integrationRestClient.sendJson(requestContext, IntegrationApi.API_MANAGEMENT, HttpMethod.POST, KEY_MAP_ENTRIES, body);
    }

    /**
     * Sets the value of a key of the map, creating the key when it doesn't exist yet.
     */
    public void createOrUpdateKeyMapEntryValue(String keyMapName, String key, String value, RequestContext requestContext) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("map_name", keyMapName);
        body.put("name", key);
        body.put("value", value);
        // Both key parts go through encodeKey, so map Routes and key DE are addressed as
        // KeyMapEntryValues(map_name='Routes',name='DE') with each name encoded.
        String valuePath = KEY_MAP_ENTRY_VALUES + "(map_name='" + encodeKey(keyMapName) + "',name='" + encodeKey(key) + "')";
        boolean exists;
        try {
            // The GET is only a probe: its body is ignored, and only success or 404 matters. Any
            // other error ends the method before anything is written.
            integrationRestClient.getJson(requestContext, IntegrationApi.API_MANAGEMENT, valuePath);
            exists = true;
        } catch (HttpClientErrorException.NotFound ex) {
            exists = false;
        }
        if (exists) {
            // An existing key is replaced on its own path, while a new key is POSTed to the value
            // collection with the same body naming map and key.
            integrationRestClient.sendJson(requestContext, IntegrationApi.API_MANAGEMENT, HttpMethod.PUT, valuePath, body);
        } else {
            integrationRestClient.sendJson(requestContext, IntegrationApi.API_MANAGEMENT, HttpMethod.POST, KEY_MAP_ENTRY_VALUES, body);
        }
    }
}
