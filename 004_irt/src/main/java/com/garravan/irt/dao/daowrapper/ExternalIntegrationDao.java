/*
 * Reads and writes ExternalIntegration rows through a plain mapper and a batch-qualified mapper,
 * which reach the code through inherited AbstractDao methods. searchByCriteria counts the ids in
 * the criteria, then lets the inherited performPartialOperation pass it sublists of those ids. It
 * runs one query per sublist against a copy of the criteria and gathers all the rows. The
 * single-row methods pass straight through to the mapper from the no-argument
 * getMapperWithCurrentContext.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.dao.ExternalIntegrationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ExternalIntegrationDao extends AbstractDao<ExternalIntegrationMapper> {

    public ExternalIntegrationDao(
        ExternalIntegrationMapper externalIntegrationMapper,
        @Qualifier("batchExternalIntegrationMapper") ExternalIntegrationMapper batchExternalIntegrationMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(externalIntegrationMapper, batchExternalIntegrationMapper, sqlSessionFactory);
    }

    /**
     * Only isBatch picks the mapper here, and no overload reads isBatchContext(). The lambda
     * writes each received id sublist into the one copied criteria and appends that query's
     * results, so the returned list holds the rows from every run, in order.
     */
    public List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria searchCriteria, boolean isBatch) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(searchCriteria);

        List<ExternalIntegration> externalIntegrations = new ArrayList<>();

        // Only the copy is changed, so the caller's searchCriteria keeps its own id list.
        ExternalIntegrationSearchCriteria partialExternalIntegrationSearchCriteria =
            ExternalIntegrationSearchCriteria.copyExternalIntegrationSearchCriteria(searchCriteria);

        performPartialOperation(
            numberOfElementsInAllLists,
            searchCriteria.getExternalIntegrationIds(),
            (List<String> elementsFromList) -> {
                partialExternalIntegrationSearchCriteria.setExternalIntegrationIds(elementsFromList);
                externalIntegrations.addAll(
                    getMapperWithCurrentContext(isBatch).searchByCriteria(partialExternalIntegrationSearchCriteria)
                );
            }
        );
        return externalIntegrations;
    }

    public ExternalIntegration getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(ExternalIntegration externalIntegration) {
        return getMapperWithCurrentContext().insert(externalIntegration);
    }

    public int update(ExternalIntegration externalIntegration) {
        return getMapperWithCurrentContext().update(externalIntegration);
    }

    public int deleteById(String id) {
        return getMapperWithCurrentContext().deleteById(id);
    }

    /**
     * Adds CollectionUtils.size for each list in the criteria, and the id list is the only one
     * here. A null list counts as 0, so 5 ids give 5.
     */
    private int getNumberOfElementsInAllLists(ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria) {
        int numberOfElementsInAllLists = 0;

        numberOfElementsInAllLists += CollectionUtils.size(externalIntegrationSearchCriteria.getExternalIntegrationIds());
        return numberOfElementsInAllLists;
    }
}
