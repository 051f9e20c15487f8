/*
 * Builds TrackedObject records in the API_MANAGEMENT registry for API proxies, for key-value map
 * entries and for objects nested inside a proxy. Each method takes the organization and agent ids
 * from the Agent, draws a fresh random group id, stamps the creation date with the current time
 * and derives the external id by hashing names through HashBuilder. The inner-object method takes
 * its name, change date, author and version from a proxy TrackedObject that is already built, so a
 * caller has to create the proxy record first. Only the proxy and inner-object methods finish by
 * calling serializeAdditionalData.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.UUID;

public class ApiManagementTrackedObjectsFactory extends TrackedObjectsFactory {

    public static TrackedObject createApiProxyTrackedObject(Agent agent, ApiProxyMetaData apiProxyMetaData) {
        TrackedObject trackedObjectApiProxy = new TrackedObject();
        setSystemIdToAdditionalData(trackedObjectApiProxy, agent);
        trackedObjectApiProxy.setOrganizationId(agent.getOrganizationId());
        trackedObjectApiProxy.setAgentId(agent.getId());
        // A new random group id is drawn on every call, so two records built from the same proxy
        // name share an external id but get different group ids.
        trackedObjectApiProxy.setGroupId(UUID.randomUUID().toString());
        trackedObjectApiProxy.setRegistryType(RegistryType.API_MANAGEMENT);
        trackedObjectApiProxy.setName(apiProxyMetaData.getName());
        trackedObjectApiProxy.setObjectType(TrackedObjectType.API_PROXY);
        // The external id is hashed from the proxy name alone, so version, state or modification
        // date have no effect on it.
        trackedObjectApiProxy.setExternalId(HashBuilder.init()
            .append(apiProxyMetaData.getName()).build()
        );
        trackedObjectApiProxy.setCreationDate(new Date());
        // Last change date and author come from the proxy metadata, while the creation date above
        // is simply the moment this record was built.
        trackedObjectApiProxy.setLastChangeDate(apiProxyMetaData.getModificationDate());
        trackedObjectApiProxy.setChangeBy(apiProxyMetaData.getModifiedBy());
        trackedObjectApiProxy.setVersion(apiProxyMetaData.getVersion());
        // Proxy-specific fields go into the additional data through its deserialized view; the
        // serialize call below runs after every one of these setters.
        trackedObjectApiProxy.getDeserializedAdditionalData().setApiProxyTitle(apiProxyMetaData.getTitle());
        trackedObjectApiProxy.getDeserializedAdditionalData().setApiProxyApiType(apiProxyMetaData.getApiType());
        trackedObjectApiProxy.getDeserializedAdditionalData().setApiProxyDeploymentStatus(apiProxyMetaData.getState());
        trackedObjectApiProxy.getDeserializedAdditionalData().setVersioned(apiProxyMetaData.isVersioned());
        trackedObjectApiProxy.getDeserializedAdditionalData().setChanged(apiProxyMetaData.isChanged());
        trackedObjectApiProxy.serializeAdditionalData();
        return trackedObjectApiProxy;
    }

    public static TrackedObject createKeyValueMapTrackedObject(Agent agent, KeyMapEntryMetaData keyMapEntryMetaData) {
        TrackedObject trackedObjectKeyValueMap = new TrackedObject();
        setSystemIdToAdditionalData(trackedObjectKeyValueMap, agent);
        trackedObjectKeyValueMap.setOrganizationId(agent.getOrganizationId());
        trackedObjectKeyValueMap.setAgentId(agent.getId());
        trackedObjectKeyValueMap.setGroupId(UUID.randomUUID().toString());
        trackedObjectKeyValueMap.setRegistryType(RegistryType.API_MANAGEMENT);
        trackedObjectKeyValueMap.setName(keyMapEntryMetaData.getName());
        // The encrypted flag of the entry decides the type: an encrypted entry becomes
        // ENCRYPTED_KEY_VALUE_MAP, any other entry KEY_VALUE_MAP.
        trackedObjectKeyValueMap.setObjectType(keyMapEntryMetaData.isEncrypted()?
            TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP :
            TrackedObjectType.KEY_VALUE_MAP
        );
        trackedObjectKeyValueMap.setExternalId(HashBuilder.init()
            .append(keyMapEntryMetaData.getName()).build()
        );
        trackedObjectKeyValueMap.setCreationDate(new Date());
        trackedObjectKeyValueMap.setLastChangeDate(keyMapEntryMetaData.getModificationDate());
        trackedObjectKeyValueMap.setChangeBy(keyMapEntryMetaData.getModifiedBy());
        return trackedObjectKeyValueMap;
    }

    public static TrackedObject createApiProxyInnerObject(
        Agent agent,
        TrackedObject apiProxyTrackedObject,
        ApiProxyMetaData apiProxyMetaData,
        String innerObjectName,
        TrackedObjectType trackedObjectType
    ) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.API_MANAGEMENT);
        // The displayed name joins the parent proxy's name with the inner object's name, so inner
        // objects of different proxies get distinct names.
        trackedObject.setName(TrackedObject.buildNameForCpiOrApiMgmtResource(apiProxyTrackedObject.getName(), innerObjectName));
        trackedObject.setObjectType(trackedObjectType);
        // Proxy name is appended before the inner name, so the hash depends on both and on their
        // order.
        trackedObject.setExternalId(HashBuilder.init()
            .append(apiProxyTrackedObject.getName())
            .append(innerObjectName)
            .build());
        trackedObject.setCreationDate(new Date());
        // Change date, author and version are copied from the parent proxy record, not read from
        // the inner object itself.
        trackedObject.setLastChangeDate(apiProxyTrackedObject.getLastChangeDate());
        trackedObject.setChangeBy(apiProxyTrackedObject.getChangeBy());
        trackedObject.setVersion(apiProxyTrackedObject.getVersion());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }
}
