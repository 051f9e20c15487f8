/*
 * Looks up, inserts and deletes security content credentials, by their own id or by the id of a
 * tracked object, through a regular or batch mapper held by the base DAO. Methods without a flag
 * resolve the mapper from the current context. The list lookup goes through a base helper, while
 * the other methods call the mapper directly.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.dao.SecurityContentCredentialMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class SecurityContentCredentialDao extends AbstractDao<SecurityContentCredentialMapper> {

    /**
     * Hands the regular mapper, the batch-qualified mapper and the session factory to AbstractDao.
     */
    public SecurityContentCredentialDao(
        SecurityContentCredentialMapper securityContentCredentialMapper,
        @Qualifier("batchSecurityContentCredentialMapper") SecurityContentCredentialMapper batchSecurityContentCredentialMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(securityContentCredentialMapper, batchSecurityContentCredentialMapper, sqlSessionFactory);
    }

    /**
     * Defaults the batch choice to isBatchContext() and delegates to the flagged overload.
     */
    public SecurityContentCredential selectById(String securityContentCredentialId) {
        return selectById(
            securityContentCredentialId,
            isBatchContext()
        );
    }


    public SecurityContentCredential selectById(String securityContentCredentialId, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).selectById(securityContentCredentialId);
    }

    public SecurityContentCredential selectByTrackedObjectId(String trackedObjectId) {
        return getMapperWithCurrentContext().selectByTrackedObjectId(trackedObjectId);
    }

    /**
     * The tracked object ids and the mapper method reference go to the base helper, which handles
     * the collection and returns the combined list.
     */
    public List<SecurityContentCredential> selectByTrackedObjectIds(List<String> trackedObjectIds) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            trackedObjectIds,
            getMapperWithCurrentContext()::selectByTrackedObjectIds
        );
    }

    /**
     * Discards any result from the mapper, so callers cannot tell how many rows were inserted.
     */
    public void insert(SecurityContentCredential securityContentCredential, boolean isBatch) {
        getMapperWithCurrentContext(isBatch).insert(securityContentCredential);
    }

    public void insert(SecurityContentCredential securityContentCredential) {
        getMapperWithCurrentContext().insert(securityContentCredential);
    }

    /**
     * Uses the default context mapper and returns nothing, so a delete that matches no row cannot
     * be told apart from one that does.
     */
    public void deleteById(String securityContentCredentialId) {
        getMapperWithCurrentContext().deleteById(securityContentCredentialId);
    }
}
