/*
 * Reads and writes blob store entries: the criteria search is named as returning payloads and the
 * entry-type-and-agent lookup as leaving them out, and changes go through either a full update or
 * a metadata-only update.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BlobStoreEntryMapper {

    /**
     * Looks up by id alone, with no organization filter; getByIdAndOrganizationId adds that scope.
     */
    BlobStoreEntry getById(String id);

    BlobStoreEntry getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria);

    List<BlobStoreEntry> getWithoutPayloadsByEntryTypeAndAgentId(
        @Param("organizationId") String organizationId,
        @Param("entryType") BlobStoreEntryType entryType,
        @Param("agentId") String agentId
    );

    int insert(BlobStoreEntry blobStoreEntry);

    int update(BlobStoreEntry blobStoreEntry);

    int updateOnlyMetadata(BlobStoreEntry blobStoreEntry);

    int deleteByIds(List<String> ids);
}
