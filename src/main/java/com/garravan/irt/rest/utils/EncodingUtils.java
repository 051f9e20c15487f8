/*
 * Masks confidential message data in place. Each property value is masked first; then an XML or
 * JSON payload is decoded with its stored charset, encoded, and written back uncompressed. The
 * entry passed in is changed, and no copy is returned.
 */
package com.garravan.irt.rest.utils;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.util.encoding.PayloadEncoder;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang3.EnumUtils;

/**
 * Replaces a confidential payload (and the values of its message properties) by its encoded
 * (masked) form before it leaves the application.
 */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * The payload entry is changed in place and left uncompressed. Only XML and JSON payloads can
     * be encoded; any other type throws, so a confidential payload is never sent unencoded.
     *
     * @param messageProperties may be null
     */
    public static void encodePayload(BlobStoreEntry payloadEntry, List<? extends AbstractMessageProperty> messageProperties) {
        // Properties are masked before the payload is checked, so they are masked even when the
        // payload is missing or its type is rejected below.
        if (messageProperties != null) {
            for (AbstractMessageProperty property : messageProperties) {
                property.setValue(PayloadEncoder.mask(property.getValue()));
            }
        }
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            return;
        }
        Object storedFileType = payloadEntry.getDeserializedAdditionalData().getFileType();
        // The stored type may already be a FileType or may be text. Text is matched ignoring case,
        // so "json" gives JSON. Unknown text gives null, which the next check rejects.
        FileType fileType = storedFileType instanceof FileType type ? type : EnumUtils.getEnumIgnoreCase(FileType.class, String.valueOf(storedFileType));
        if (!FileType.XML.equals(fileType) && !FileType.JSON.equals(fileType)) {
            throw new ApplicationException(String.format(
                "Requested message contains sensitive data. Encoded preview is not available for documents of type %s", fileType));
        }
        // The decompressed bytes are decoded and re-encoded with the entry's own charset, so the
        // text keeps its encoding.
        Charset charset = Charset.forName(payloadEntry.getEncoding());
        String payload = new String(payloadEntry.getDecompressedPayload(), charset);
        payloadEntry.setPayload(PayloadEncoder.encode(payload, fileType).getBytes(charset));
        // The new bytes are not compressed, so the flag is cleared to match them.
        payloadEntry.setCompressed(false);
    }
}
