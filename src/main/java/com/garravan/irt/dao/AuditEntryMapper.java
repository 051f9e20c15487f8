/*
 * Inserts audit entries and reads them back by criteria; this mapper offers no update or delete.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.model.audit.AuditEntry;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AuditEntryMapper {

    int insert(AuditEntry auditEntry);

    List<AuditEntry> searchByCriteria(AuditEntrySearchCriteria auditEntrySearchCriteria);
}
