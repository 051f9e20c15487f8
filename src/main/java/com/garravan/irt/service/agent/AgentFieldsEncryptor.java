/*
 * Turns the secret fields of an agent from what a client sent into what is stored. For each
 * secret, the incoming value is compared with the value of the existing agent. A placeholder, an
 * empty value or an unchanged value keeps the stored one; anything else is encrypted.
 * `resolveAllAgentSensitiveData` applies this to the password, four additional-data secrets and
 * each Event Mesh client secret, then re-serializes the additional data. Stored values must
 * therefore already be encrypted, because they are returned unchanged.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Brings the secrets of an agent coming from the UI/API into their stored (encrypted) form: a value
 * equal to {@link Agent#PASSWORD_STUB} (or empty, for secrets the UI never shows) means "keep the
 * stored value" and is replaced by the value of the existing agent; any other value is a new plain
 * secret and is encrypted.
 */
public final class AgentFieldsEncryptor {

    /**
     * Static helpers only; no instances.
     */
    private AgentFieldsEncryptor() {
    }

    /**
     * `existingAgent` is null for a new agent. Then every non-empty, non-placeholder value is
     * encrypted, and a placeholder resolves to null.
     */
    public static void resolveAllAgentSensitiveData(Agent agent, Agent existingAgent) {
        // A single cipher instance serves every field of this call.
        GarravanCipher cipher = GarravanCipher.create();
        Agent.AdditionalData data = agent.getDeserializedAdditionalData();
        Agent.AdditionalData existingData = existingAgent != null ? existingAgent.getDeserializedAdditionalData() : null;

        // The password is a column of the agent itself, so it is resolved directly rather than
        // through the getter/setter overload.
        agent.setPassword(resolve(cipher, agent.getPassword(), existingAgent != null ? existingAgent.getPassword() : null));
        resolve(cipher, data::getPublicApiClientSecret, data::setPublicApiClientSecret,
            existingData != null ? existingData.getPublicApiClientSecret() : null);
        resolve(cipher, data::getClientSecret, data::setClientSecret,
            existingData != null ? existingData.getClientSecret() : null);
        resolve(cipher, data::getIdpApiClientSecret, data::setIdpApiClientSecret,
            existingData != null ? existingData.getIdpApiClientSecret() : null);
        resolve(cipher, data::getGitPassword, data::setGitPassword,
            existingData != null ? existingData.getGitPassword() : null);

        // Event Mesh secrets are paired by client id, not by position. A setting whose client id
        // is new gets no existing secret.
        if (data.getEventMeshMessageClientSettings() != null) {
            for (Agent.EventMeshMessageClientSettings settings : data.getEventMeshMessageClientSettings()) {
                String existingSecret = findExistingEventMeshSecret(existingData, settings.getClientId());
                settings.setClientSecret(resolve(cipher, settings.getClientSecret(), existingSecret));
            }
        }
        // The secrets were changed on the deserialized additional data, so it is serialized again
        // for the changes to reach the stored form.
        agent.serializeAdditionalData();
    }

    /**
     * Reads a field, resolves it against the stored value and writes the result back to the same
     * field.
     */
    private static void resolve(GarravanCipher cipher, Supplier<String> getter, Consumer<String> setter, String existingValue) {
        setter.accept(resolve(cipher, getter.get(), existingValue));
    }

    /**
     * Examples with stored value `E`: the placeholder gives `E`; `""` gives `E`; `E` itself gives
     * `E`; `secret` gives the encryption of `secret`. With no stored value, `""` stays `""` and
     * null stays null.
     */
    private static String resolve(GarravanCipher cipher, String newValue, String existingValue) {
        if (Agent.PASSWORD_STUB.equals(newValue)) {
            return existingValue;
        }
        if (StringUtils.isEmpty(newValue)) {
            return existingValue != null ? existingValue : newValue;
        }
        // A client that sends back the stored ciphertext would otherwise have it encrypted a
        // second time.
        if (Objects.equals(newValue, existingValue)) {
            // unchanged stored (already encrypted) value sent back as is
            return existingValue;
        }
        return cipher.encrypt(newValue);
    }

    /**
     * Returns the first match. A null client id matches an existing entry whose client id is also
     * null.
     */
    private static String findExistingEventMeshSecret(Agent.AdditionalData existingData, String clientId) {
        if (existingData == null || existingData.getEventMeshMessageClientSettings() == null) {
            return null;
        }
        Iterator<Agent.EventMeshMessageClientSettings> iterator = existingData.getEventMeshMessageClientSettings().iterator();
        while (iterator.hasNext()) {
            Agent.EventMeshMessageClientSettings existing = iterator.next();
            if (Objects.equals(existing.getClientId(), clientId)) {
                return existing.getClientSecret();
            }
        }
        return null;
    }
}
