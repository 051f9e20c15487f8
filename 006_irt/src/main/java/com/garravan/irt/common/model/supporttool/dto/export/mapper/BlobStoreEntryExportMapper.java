/*
 * Declares how a stored blob entry becomes an exported attachment. The name is read from the
 * entry's nested deserialized additional data, and the file name, extension and both payload forms
 * come from methods on the entry. Same-named properties such as id map directly.
 */
package com.garravan.irt.common.model.supporttool.dto.export.mapper;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface BlobStoreEntryExportMapper {

    /**
     * Mappers.getMapper loads this interface's implementation class. The alert mapper reuses this
     * single shared instance.
     */
    BlobStoreEntryExportMapper INSTANCE = Mappers.getMapper(BlobStoreEntryExportMapper.class);

    @Mappings(value = {
        @Mapping(target = "name", source = "deserializedAdditionalData.name"),
        @Mapping(target = "fileNameWithExtension", expression = "java(attachmentEntry.getNameWithExtension())"),
        @Mapping(target = "extension", expression = "java(attachmentEntry.determineExtension())"),
        @Mapping(target = "payload", expression = "java(attachmentEntry.getDecompressedBase64EncodedPayload())"),
        @Mapping(target = "originalPayload", expression = "java(attachmentEntry.getDecompressedPayload())")
    })
    AlertDto.Attachment prepareAttachmentForExport(BlobStoreEntry attachmentEntry);
}
