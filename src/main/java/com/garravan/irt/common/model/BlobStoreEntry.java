/*
 * Holds payload bytes together with a compressed flag. compress and decompress change the stored
 * bytes and the flag in place. getDecompressedPayload, and the Base64 and text forms built on it,
 * read without touching that state. Name, extension, file type and encoding come from the JSON
 * column, which is parsed on first access and cached as in the other models. Text decoding uses
 * the stored encoding or UTF-8, and naming falls back to the entry id and the file type.
 */
package com.garravan.irt.common.model;

import com.garravan.diff.core.enumeration.FileType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.ZipUtils;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A stored binary payload (message payload, tracked object payload, report, traces...). The
 * payload may be kept zip-compressed; name, extension, file type and encoding live in the JSON
 * additional data.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"payload", "stringifiedPayload", "deserializedAdditionalData"})
public class BlobStoreEntry extends AbstractEntity {

    /**
     * Longest text that {@link #strigifyAndTruncatePayload()} keeps for display.
     */
    public static final int MAX_STRINGIFIED_PAYLOAD_LENGTH = 1024 * 1024;

    private String organizationId;
    private BlobStoreEntryType entryType;
    // Holds zip-compressed bytes exactly when compressed is true.
    private byte[] payload;
    private boolean compressed;
    private Date creationDate;
    private String createdBy;
        private String additionalData;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    /**
     * Text form of the payload for the UI; filled on demand, not persisted.
     */
    private transient String stringifiedPayload;

    public void compress() throws IOException {
        // Does nothing when already compressed or when there is no payload, so repeated calls
        // never compress twice.
        if (!compressed && payload != null) {
            payload = ZipUtils.compress(payload);
            compressed = true;
        }
    }

    public void compressSuppressingIOException() {
        try {
            compress();
        } catch (IOException ex) {
            // Turns the checked exception into an unchecked one that names the entry id, for
            // callers that cannot throw IOException.
            throw new UncheckedIOException("Couldn't compress payload of blob store entry " + getId(), ex);
        }
    }

    public void decompress() throws IOException {
        // Does nothing when the payload is already plain or absent.
        if (compressed && payload != null) {
            payload = ZipUtils.decompress(payload);
            compressed = false;
        }
    }

    /**
     * @return the uncompressed payload without changing the state of this entry
     */
    @JsonIgnore
    public byte[] getDecompressedPayload() {
        if (!compressed || payload == null) {
            // Returns the stored array itself, not a copy, so changing it changes the entry.
            return payload;
        }
        try {
            return ZipUtils.decompress(payload);
        } catch (IOException ex) {
            throw new UncheckedIOException("Couldn't decompress payload of blob store entry " + getId(), ex);
        }
    }

    @JsonIgnore
    public String getDecompressedBase64EncodedPayload() {
        byte[] decompressedPayload = getDecompressedPayload();
        return decompressedPayload == null ? null : Base64.getEncoder().encodeToString(decompressedPayload);
    }

    @JsonIgnore
    public long getPayloadSize() {
        // This is the stored size, which is the compressed size while the entry is compressed.
        return payload == null ? 0 : payload.length;
    }

    public void clearPayload() {
        this.payload = null;
    }

    /**
     * @return charset name of the payload text; UTF-8 when none was determined
     */
    @JsonIgnore
    public String getEncoding() {
        // A missing or blank encoding becomes "UTF-8".
        return StringUtils.defaultIfBlank(getDeserializedAdditionalData().getEncoding(), StandardCharsets.UTF_8.name());
    }

    /**
     * Fills {@link #stringifiedPayload} from the (decompressed) payload using the entry's encoding.
     *
     * @return this entry
     */
    public BlobStoreEntry stringifyPayload() {
        byte[] decompressedPayload = getDecompressedPayload();
        if (decompressedPayload == null) {
            stringifiedPayload = null;
            return this;
        }
        // Charset.forName throws for an unknown or illegal charset name stored in the additional
        // data.
        stringifiedPayload = new String(decompressedPayload, Charset.forName(getEncoding()));
        return this;
    }

    /**
     * Like {@link #stringifyPayload()} but keeps at most {@link #MAX_STRINGIFIED_PAYLOAD_LENGTH}
     * characters.
     */
    public void strigifyAndTruncatePayload() {
        stringifyPayload();
        // StringUtils.truncate is null-safe and keeps the first 1,048,576 characters.
        stringifiedPayload = StringUtils.truncate(stringifiedPayload, MAX_STRINGIFIED_PAYLOAD_LENGTH);
    }

    /**
     * @return the extension from the additional data, or, when none is stored, one derived from the
     * file type; null when neither is known
     */
    public String determineExtension() {
        AdditionalData data = getDeserializedAdditionalData();
        // A stored extension wins even when a file type is also present.
        if (StringUtils.isNotBlank(data.getExtension())) {
            return data.getExtension();
        }
        if (data.getFileType() != null) {
            // The enum constant name is lower-cased, so a file type named XML gives "xml".
            return data.getFileType().name().toLowerCase();
        }
        return null;
    }

    @JsonIgnore
    public String getNameWithExtension() {
        return getNameWithExtension(null);
    }

    /**
     * @param defaultExtension used when no extension can be determined
     */
    public String getNameWithExtension(String defaultExtension) {
        // With name "report", no stored extension and file type PDF, the result is "report.pdf".
        // With no name, no extension, no file type and a null default, it is just the entry id.
        String name = StringUtils.defaultIfBlank(getDeserializedAdditionalData().getName(), getId());
        String extension = StringUtils.defaultIfBlank(determineExtension(), defaultExtension);
        return StringUtils.isBlank(extension) ? name : name + "." + extension;
    }
    
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        // A null column is written as the JSON of an empty AdditionalData.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        // A null or blank string gives an empty AdditionalData, so the getters above never see
        // null.
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private String name;
        private String extension;
        private FileType fileType;
        private String encoding;
        private boolean hasConfidentialData;
        /**
         * Agent a report was built for (operation mapping usage reports).
         */
        private String agentId;
    }
}
