/*
 * Writes and searches audit log entries by passing each call on to AuditEntryMapper. The
 * constructor hands AbstractDao a default mapper and a batch mapper. Each call then takes one of
 * them from getMapperWithCurrentContext, either for an explicit batchMode flag or, in the
 * one-argument insert, for whatever isBatchContext() returns at that moment.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.dao.AuditEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Audit log entries.
 */
@Component
@DaoComponent
public class AuditEntryDao extends AbstractDao<AuditEntryMapper> {

    public AuditEntryDao(
        AuditEntryMapper mapper,
        @Qualifier("batchAuditEntryMapper") AuditEntryMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(AuditEntry auditEntry) {
        // The mode is read on every call, not once per instance, so the same DAO writes through
        // either mapper depending on the caller's context.
        return insert(auditEntry, isBatchContext());
    }

    public int insert(AuditEntry auditEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(auditEntry);
    }

    public List<AuditEntry> searchByCriteria(AuditEntrySearchCriteria auditEntrySearchCriteria) {
        // Search has no batchMode variant and always uses the no-argument mapper lookup.
        return getMapperWithCurrentContext().searchByCriteria(auditEntrySearchCriteria);
    }
}
