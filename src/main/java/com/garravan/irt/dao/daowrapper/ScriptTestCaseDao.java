/*
 * Reads, inserts and deletes script test cases by tracked object group and organization through
 * the mapper from AbstractDao. No method takes a batchMode flag. Every call uses the no-argument
 * getMapperWithCurrentContext and returns the mapper's result unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.dao.ScriptTestCaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Script test cases saved in the Groovy IDE, per tracked object group.
 */
@Component
@DaoComponent
public class ScriptTestCaseDao extends AbstractDao<ScriptTestCaseMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchScriptTestCaseMapper, keeping
     * it apart from the unqualified mapper.
     */
    public ScriptTestCaseDao(
        ScriptTestCaseMapper mapper,
        @Qualifier("batchScriptTestCaseMapper") ScriptTestCaseMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ScriptTestCase> getByTrackedObjectGroupIdAndOrganizationId(String trackedObjectGroupId, String organizationId) {
        return getMapperWithCurrentContext().getByTrackedObjectGroupIdAndOrganizationId(trackedObjectGroupId, organizationId);
    }

    public ScriptTestCase getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(ScriptTestCase scriptTestCase) {
        return getMapperWithCurrentContext().insert(scriptTestCase);
    }

    public int deleteById(String id) {
        // Unlike the lookups, this delete passes no organization id, so it is not narrowed by
        // organization here.
        return getMapperWithCurrentContext().deleteById(id);
    }
}
