/*
 * Serves a stored payload as a file download for the caller's organization. download resolves the
 * request id against several record kinds in turn until it finds a blob store entry, and scopes
 * each lookup by the organization id from the user service. It then decompresses the entry, may
 * encode a confidential message payload depending on the caller's role and a request flag, may
 * Base64-decode a binary parameter, and writes the bytes with attachment headers. Every outcome,
 * failure included, ends in one write of a byte body to the response output stream.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.utils.EncodingUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectsFactory.CONTENT_TYPES_WITHOUT_COMPRESSION;
import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

@Slf4j
@RestController
@RequestMapping("/api/download")
@RequiredArgsConstructor
public class DownloadController {

    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final MessageMapper messageMapper;
    private final TestRunResultMapper testRunResultMapper;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final UserSearchService userSearchService;

    /**
     * downloadEncodedPayload is a primitive boolean with required=false, so when the parameter is
     * absent Spring binds it as false.
     */
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void download(@PathVariable("id") String id,
                         @RequestParam(value = "downloadEncodedPayload", required = false) boolean downloadEncodedPayload,
                         HttpServletResponse httpServletResponse) throws IOException {
        log.debug("GET /api/download/{}", id);

        byte[] payload;

        try {
            String organizationId = userSearchService.retrieveOrganizationId();
            BlobStoreEntry blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(id, organizationId);
            // The id is tried first as a blob entry id, then as a message id, then as a test run
            // result id. Each fallback follows that record's payload id and runs only while no
            // entry has been found.
            if (blobStoreEntry == null) {
                Message message = messageMapper.selectByIdAndOrganizationId(id, organizationId);
                if (message != null && message.getPayloadId() != null) {
                    blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(message.getPayloadId(), organizationId);
                }
            }
            if (blobStoreEntry == null) {
                TestRunResult testRunResult = testRunResultMapper.getByIdAndOrganizationId(id, organizationId);
                if (testRunResult != null && testRunResult.getPayloadId() != null) {
                    blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(testRunResult.getPayloadId(), organizationId);
                }
            }
            // This lookup runs even when an entry was already found, because the tracked object is
            // needed later to decide the Base64 step; it is also the last fallback for the entry.
            TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(id, organizationId, false);
            if (blobStoreEntry == null && trackedObject != null && trackedObject.getPayloadId() != null) {
                blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(trackedObject.getPayloadId(), organizationId);
            }

            if (blobStoreEntry != null) {
                // Decompression happens before the payload is read or checked, so the null test,
                // the encoding and the Base64 decode below all see the entry after decompress.
                blobStoreEntry.decompress();
            }

            if (blobStoreEntry != null && blobStoreEntry.getPayload() != null) {
                if (BlobStoreEntryType.MESSAGE_PAYLOAD.equals(blobStoreEntry.getEntryType())) {
                    boolean isIrtSensitiveUser = isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
                    // Only confidential message payloads are encoded. A caller without the
                    // sensitive viewer role always gets them encoded, while a caller with the role
                    // gets them encoded only when downloadEncodedPayload is true. For example,
                    // with the role and the flag false, (!true || false) is false, so the payload
                    // is sent as stored.
                    boolean encodePayload = blobStoreEntry.getDeserializedAdditionalData().isHasConfidentialData() && (!isIrtSensitiveUser || downloadEncodedPayload);
                    if (encodePayload) {
                        // The return value is not used, and this runs before the payload is read
                        // below, so any change it makes to the entry is what gets written.
                        EncodingUtils.encodePayload(blobStoreEntry, null);
                    }
                }

                payload = blobStoreEntry.getPayload();
                String extension = blobStoreEntry.getDeserializedAdditionalData().getExtension();
                boolean isBinaryParameter = ofNullable(trackedObject).isPresent() && trackedObject.getObjectType().equals(TrackedObjectType.BINARY_PARAMETER);
                // Decoding needs all three: a non-blank extension, that extension in
                // CONTENT_TYPES_WITHOUT_COMPRESSION, and a tracked object of type
                // BINARY_PARAMETER. Otherwise the payload bytes go out unchanged.
                if (StringUtils.isNotBlank(extension)
                    && CONTENT_TYPES_WITHOUT_COMPRESSION.contains(extension)
                    && isBinaryParameter) {
                    payload = Base64.getDecoder().decode(payload);
                }

                String contentDisposition = String.format("attachment; filename=\"%s\"", blobStoreEntry.getNameWithExtension("txt"));
                String contentType = MediaType.TEXT_PLAIN_VALUE + ";charset=UTF-8";
                // These headers are set only on this path; the fallback and error bodies are
                // written without them.
                httpServletResponse.addHeader("Content-Type", contentType);
                httpServletResponse.addHeader("Content-Disposition", contentDisposition);
            } else {
                // The map callback always yields bytes. "Payload is empty" therefore means an
                // entry was found with a null payload, and "Document wasn't found" means no lookup
                // matched.
                payload = ofNullable(blobStoreEntry)
                    .map(blobEntry -> "Payload is empty".getBytes(StandardCharsets.UTF_8))
                    .orElse("Document wasn't found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            log.error("Cannot download payload with by id {}: ", id, ex);
            // Any exception from the lookups or transforms is logged and its message becomes the
            // response body, so the endpoint writes text instead of propagating the error.
            payload = getMessage(ex).getBytes(StandardCharsets.UTF_8);
        }
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }
}
