/*
 * Spring-managed data access for OAuth client records, their client-details rows and their access
 * tokens, built on the generic AbstractDao. Each method passes its arguments to the same-named
 * method of the mapper returned by the inherited getMapperWithCurrentContext. Where a method takes
 * a batchMode flag, it passes that flag on, and it returns the mapper's result unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.OauthClientDetails;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@DaoComponent
@Component
public class IrtOauthClientDao extends AbstractDao<IrtOauthClientMapper> {

    /**
     * Gives AbstractDao the default mapper, the bean qualified as batchIrtOauthClientMapper and
     * the session factory. AbstractDao owns them from here on, and this class keeps no fields of
     * its own.
     */
    public IrtOauthClientDao(IrtOauthClientMapper irtOauthClientMapper,
                             @Qualifier("batchIrtOauthClientMapper") IrtOauthClientMapper batchIrtOauthClientMapper,
                             SqlSessionFactory currentSqlSessionFactory
    ) {
        super(irtOauthClientMapper, batchIrtOauthClientMapper, currentSqlSessionFactory);
    }

    public IrtOauthClient selectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByIdAndOrganizationId(id, organizationId);
    }

    public IrtOauthClient selectByClientId(String clientId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByClientId(clientId);
    }

    /**
     * Returns the OauthClientDetails form rather than IrtOauthClient, and the mapper query's name
     * says it includes secrets, so callers receive secret fields in the result.
     */
    public OauthClientDetails selectDetailsWithSecretsByClientId(String clientId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectDetailsWithSecretsByClientId(clientId);
    }

    public List<IrtOauthClient> searchByCriteria(IrtOauthClientSearchCriteria irtOauthClientSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(irtOauthClientSearchCriteria);
    }

    /**
     * As with MyBatis mapper writes, the int returned here and below is the count the mapper
     * reports for the statement.
     */
    public int insert(IrtOauthClient irtOauthClient, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(irtOauthClient);
    }

    public int insertOauthClientDetails(OauthClientDetails oauthClientDetails, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertOauthClientDetails(oauthClientDetails);
    }

    public int deleteById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteById(id);
    }

    /**
     * Access tokens and client-details rows are removed by clientId, while deleteById takes the
     * record's id, so fully removing one client needs both keys.
     */
    public int deleteOauthAccessTokenByClientId(String clientId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteOauthAccessTokenByClientId(clientId);
    }

    public int deleteOauthClientDetailsByClientId(String clientId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteOauthClientDetailsByClientId(clientId);
    }

    /**
     * Overload without the flag, which calls getMapperWithCurrentContext() with no argument;
     * UserSearchService uses this one when it resolves API-key logins.
     */
    public IrtOauthClient selectByClientId(String clientId) {
        return getMapperWithCurrentContext().selectByClientId(clientId);
    }
}
