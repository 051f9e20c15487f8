/*
 * Contract for reading a blob store entry with a string payload, and for extracting the first file
 * of a zip given either as raw bytes or as Base64 text.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.FileContentDetails;

public interface BlobStoreEntryServiceFacade {

    BlobStoreEntry getBlobStoreEntryWithStringifiedPayload(String blobStoreEntryId, String tenantId);

    FileContentDetails getFirstFileOfZip(byte[] zipContent);

    FileContentDetails getFirstFileOfZip(String zipBase64Content, String tenantId);
}
