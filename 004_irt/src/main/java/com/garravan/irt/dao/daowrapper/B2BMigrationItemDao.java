/*
 * Reads, inserts, updates and deletes B2B migration items by forwarding each call to the mapper
 * that the inherited base class returns. Overloads that take batchMode pass it to
 * getMapperWithCurrentContext, and the others call its no-argument form. Single-row reads, inserts
 * and updates call the mapper directly. Id-list deletes instead hand the list and the mapper's
 * deleteByIds method to an inherited helper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.dao.B2BMigrationItemMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class B2BMigrationItemDao extends AbstractDao<B2BMigrationItemMapper> {

    public B2BMigrationItemDao(
        B2BMigrationItemMapper mapper,
        @Qualifier("batchB2BMigrationItemMapper") B2BMigrationItemMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<B2BMigrationItem> selectByOrganizationId(String organizationId, boolean batchMode) {
        // Runs the same query as the one-argument overload, but the caller's flag chooses the
        // mapper instead of the no-argument lookup.
        return getMapperWithCurrentContext(batchMode).selectByOrganizationId(organizationId);
    }

    public List<B2BMigrationItem> selectByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().selectByOrganizationId(organizationId);
    }

    public B2BMigrationItem selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    public B2BMigrationItem selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    public List<B2BMigrationItem> selectByOperationMappingGroupIdAndCpiAgentId(String operationMappingGroupId, String cpiAgentId) {
        return getMapperWithCurrentContext().selectByOperationMappingGroupIdAndCpiAgentId(operationMappingGroupId, cpiAgentId);
    }

    public void insert(B2BMigrationItem b2bMigrationItem) {
        getMapperWithCurrentContext().insert(b2bMigrationItem);
    }

    public void update(B2BMigrationItem b2bMigrationItem, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(b2bMigrationItem);
    }

    public void update(B2BMigrationItem b2bMigrationItem) {
        getMapperWithCurrentContext().update(b2bMigrationItem);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The mapper is chosen once, here, and this method returns whatever int the helper
        // produces from calling its deleteByIds with the list.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteByIds(List<String> ids) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext()::deleteByIds);
    }
}
