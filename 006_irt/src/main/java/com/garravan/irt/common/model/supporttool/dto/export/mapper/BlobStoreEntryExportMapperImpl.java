/*
 * Converts one BlobStoreEntry into an AlertDto.Attachment and returns null for a null entry. The
 * name is read through a helper that tolerates missing additional data. The id, file name,
 * extension and payload forms come straight from the entry.
 */
package com.garravan.irt.common.model.supporttool.dto.export.mapper;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;

public class BlobStoreEntryExportMapperImpl implements BlobStoreEntryExportMapper {

    @Override
    public AlertDto.Attachment prepareAttachmentForExport(BlobStoreEntry attachmentEntry) {
        if (attachmentEntry == null) {
            return null;
        }

        AlertDto.Attachment attachment = new AlertDto.Attachment();

        // When the entry has no deserialized additional data, the name stays null instead of the
        // call failing.
        attachment.setName(attachmentEntryDeserializedAdditionalDataName(attachmentEntry));
        attachment.setId(attachmentEntry.getId());
        attachment.setFileNameWithExtension(attachmentEntry.getNameWithExtension());
        attachment.setExtension(attachmentEntry.determineExtension());
        // The payload gets the decompressed Base64 form and originalPayload gets the decompressed
        // raw form, so each attachment exposes both.
        attachment.setPayload(attachmentEntry.getDecompressedBase64EncodedPayload());
        attachment.setOriginalPayload(attachmentEntry.getDecompressedPayload());

        return attachment;
    }

    /**
     * Walks the nested property path one step at a time, so a missing middle object ends in null
     * rather than an exception.
     */
    private String attachmentEntryDeserializedAdditionalDataName(BlobStoreEntry blobStoreEntry) {
        BlobStoreEntry.AdditionalData deserializedAdditionalData = blobStoreEntry.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getName();
    }
}
