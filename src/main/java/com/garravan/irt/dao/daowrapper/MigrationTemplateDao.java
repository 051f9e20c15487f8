/*
 * Lists and updates migration templates of an organization through the mapper that AbstractDao
 * picks from each call's batchMode flag. Results and row counts pass through unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.dao.MigrationTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * PI to CPI migration templates (XSLT payloads per adapter and direction).
 */
@Component
@DaoComponent
public class MigrationTemplateDao extends AbstractDao<MigrationTemplateMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchMigrationTemplateMapper, so
     * it can receive a different bean from the unqualified mapper of the same type.
     */
    public MigrationTemplateDao(
        MigrationTemplateMapper mapper,
        @Qualifier("batchMigrationTemplateMapper") MigrationTemplateMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * All migration templates of the organization.
     */
    public List<MigrationTemplate> selectMigrationTemplates(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectMigrationTemplates(organizationId);
    }

    /**
     * This DAO has no insert. The update returns the mapper's row count, so 0 means no row was
     * changed.
     */
    public int update(MigrationTemplate migrationTemplate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(migrationTemplate);
    }
}
