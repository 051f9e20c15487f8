/*
 * Builds the in-memory form of a CPI object from its raw payload. The factory create picks the
 * concrete model by object type, so callers never choose a subclass themselves. Subclasses supply
 * the file extension, the name and bytes of the model file, and a fingerprint that lets two
 * versions be compared by content.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Content of a CPI object as loaded from the tenant: its technical name and its payload (for
 * iFlows the zipped bundle).
 */
@Getter
@ToString
public abstract class CpiObjectModel {

    protected String technicalName;

    /**
     * Left out of toString so large binary payloads never reach log lines.
     */
    @ToString.Exclude
    protected byte[] bundledModel;

    /**
     * File extension of the model file, e.g. "iflw".
     */
    public abstract String getPayloadExtension();

    /**
     * Name and content of the model file.
     */
    public abstract MutablePair<String, byte[]> getModelXml();

    /**
     * Fingerprint of the content, used to tell changed versions from unchanged ones.
     */
    public abstract String calculateFingerprint();

    /**
     * iFlows get an {@link IFlowModel}; any other object keeps its payload as it is.
     */
    public static CpiObjectModel create(TrackedObject trackedObject, byte[] payload) {
        // Only the CPI_IFLOW type goes through IFlowModel.create; every other type, including a
        // null type, falls through to the plain model.
        if (TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
            return IFlowModel.create(trackedObject.getName(), payload);
        }
        // The tracked object's name becomes the technical name, and the payload is kept as the
        // model unchanged.
        return new PlainCpiObjectModel(trackedObject.getName(), payload);
    }

    /**
     * An object whose payload is the model itself (no archive); its fingerprint is the SHA-256 of
     * the payload.
     */
    static class PlainCpiObjectModel extends CpiObjectModel {

        /**
         * Package-private, so outside code gets instances only through create.
         */
        PlainCpiObjectModel(String technicalName, byte[] payload) {
            this.technicalName = technicalName;
            this.bundledModel = payload;
        }

        @Override
        public String getPayloadExtension() {
            return "json";
        }

        @Override
        public MutablePair<String, byte[]> getModelXml() {
            // The whole payload is the model file, named from the technical name, so "OrderFlow"
            // gives "OrderFlow.json".
            return new MutablePair<>(technicalName + "." + getPayloadExtension(), bundledModel);
        }

        @Override
        public String calculateFingerprint() {
            // Hex SHA-256 of the payload: equal bytes give equal fingerprints. A null payload
            // gives a null fingerprint instead of throwing.
            return bundledModel == null ? null : DigestUtils.sha256Hex(bundledModel);
        }
    }
}
