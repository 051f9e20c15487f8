/*
 * Reads, writes and deletes blob store entries through BlobStoreEntryMapper, choosing per call
 * between the default and the batch mapper that the constructor passes to AbstractDao. Most
 * methods take an explicit batchMode flag. The two-argument getByIdAndOrganizationId instead
 * resolves the mode with isBatchContext(), and getDecompressedEntry builds on it to hand back
 * entries ready for use. Payload loading is split across queries: searchWithPayloadsByCriteria
 * brings payloads along, while getWithoutPayloadsByEntryTypeAndAgentId leaves them out.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.io.IOException;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Blob store entries: payloads, reports and attachments, stored compressed or plain.
 */
@Component
@DaoComponent
public class BlobStoreEntryDao extends AbstractDao<BlobStoreEntryMapper> {

    public BlobStoreEntryDao(
        BlobStoreEntryMapper mapper,
        @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public BlobStoreEntry getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId) {
        // Resolves the mode with isBatchContext() at call time and forwards to the three-argument
        // overload.
        return getByIdAndOrganizationId(id, organizationId, isBatchContext());
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The entry with its payload decompressed; null when no entry of the organization has that id.
     */
    public BlobStoreEntry getDecompressedEntry(String id, String organizationId) {
        BlobStoreEntry blobStoreEntry = getByIdAndOrganizationId(id, organizationId);
        // The null check keeps a missing entry away from decompress(), and uncompressed entries
        // are returned exactly as loaded.
        if (blobStoreEntry != null && blobStoreEntry.isCompressed()) {
            try {
                // decompress() is invoked on the fetched instance, and that same instance is what
                // the method returns.
                blobStoreEntry.decompress();
            } catch (IOException ex) {
                // The checked IOException is wrapped in the unchecked ApplicationDaoException,
                // carrying the entry id, so callers need no throws clause and the entry is not
                // returned at all.
                throw new ApplicationDaoException("Can't decompress blob store entry " + id, ex);
            }
        }
        return blobStoreEntry;
    }

    public List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria, boolean batchMode) {
        // Unlike the by-id lookups, this search loads payloads along with metadata, so results can
        // be large.
        return getMapperWithCurrentContext(batchMode).searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria);
    }

    /**
     * Entries of the type whose additional data names the agent, newest first, payloads not loaded.
     */
    public List<BlobStoreEntry> getWithoutPayloadsByEntryTypeAndAgentId(String organizationId, BlobStoreEntryType entryType, String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getWithoutPayloadsByEntryTypeAndAgentId(organizationId, entryType, agentId);
    }

    public int insert(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(blobStoreEntry);
    }

    public int update(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(blobStoreEntry);
    }

    /**
     * Updates everything but the payload.
     */
    public int updateOnlyMetadata(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateOnlyMetadata(blobStoreEntry);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The bound method reference evaluates getMapperWithCurrentContext(batchMode) once, before
        // the helper runs. Every call the helper makes for the id list therefore goes to that one
        // mapper, and the helper's int result is returned unchanged.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }
}
