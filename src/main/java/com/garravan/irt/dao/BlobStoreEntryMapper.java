package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BlobStoreEntryMapper {

    BlobStoreEntry getById(String id);

    BlobStoreEntry getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria);

    int insert(BlobStoreEntry blobStoreEntry);

    int update(BlobStoreEntry blobStoreEntry);

    int updateOnlyMetadata(BlobStoreEntry blobStoreEntry);

    int deleteByIds(List<String> ids);
}
