/*
 * Wraps two ExternalConfigurationStoreEntryMapper instances and a SqlSessionFactory, and hands
 * each lookup, search, insert, update and delete to the mapper that the inherited
 * getMapperWithCurrentContext returns. Overloads without a boolean take the batch flag from
 * isBatchContext() and forward to the overload that takes it, so both paths end in the same mapper
 * call. searchByCriteria and deleteByIds give their id lists to inherited helpers rather than to
 * the mapper directly.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ExternalConfigurationStoreEntryDao extends AbstractDao<ExternalConfigurationStoreEntryMapper> {

    /**
     * The second mapper is chosen by the qualifier name
     * batchExternalConfigurationStoreEntryMapper. All three arguments go unchanged to the
     * AbstractDao constructor, and the class keeps no fields of its own, so every later call
     * reaches a mapper through inherited methods.
     */
    public ExternalConfigurationStoreEntryDao(
        ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper,
        @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper,
        SqlSessionFactory sqlSessionFactory) {
        super(externalConfigurationStoreEntryMapper, batchExternalConfigurationStoreEntryMapper, sqlSessionFactory);
    }

    /**
     * Unlike getById, this has no overload with an explicit batch flag; the flag always comes from
     * isBatchContext().
     */
    public ExternalConfigurationStoreEntry getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext(isBatchContext()).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The mapper for isBatch is chosen once, when the method reference is created, not once per
     * helper call; the helper's int result is returned as is.
     */
    public int deleteByIds(List<String> externalConfigurationStoreEntryIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            externalConfigurationStoreEntryIds,
            getMapperWithCurrentContext(isBatch)::deleteByIds
        );
    }

    public List<ExternalConfigurationStoreEntry> searchByCriteria(ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria) {
        return searchByCriteria(externalConfigurationStoreEntrySearchCriteria, isBatchContext());
    }

    /**
     * CollectionUtils.size returns 0 for a null id list, so numberOfElements is the id count, e.g.
     * 250 ids give 250.
     */
    public List<ExternalConfigurationStoreEntry> searchByCriteria(ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria, boolean isBatch) {
        int numberOfElements = CollectionUtils.size(externalConfigurationStoreEntrySearchCriteria.getExternalConfigurationStoreEntryIds());

        List<ExternalConfigurationStoreEntry> externalConfigurationStoreEntries = new ArrayList<>();

        // Ids are set only on this copy and never on the caller's criteria, so the caller's id
        // list stays as it was after the search.
        ExternalConfigurationStoreEntrySearchCriteria partialExternalConfigurationStoreEntrySearchCriteria =
            ExternalConfigurationStoreEntrySearchCriteria.copyExternalConfigurationStoreEntrySearchCriteria(externalConfigurationStoreEntrySearchCriteria);
        performPartialOperation(
            numberOfElements,
            externalConfigurationStoreEntrySearchCriteria.getExternalConfigurationStoreEntryIds(),
            (List<String> elementsFromList) -> {
                partialExternalConfigurationStoreEntrySearchCriteria.setExternalConfigurationStoreEntryIds(elementsFromList);
                externalConfigurationStoreEntries.addAll(
                    getMapperWithCurrentContext(isBatch).searchByCriteria(partialExternalConfigurationStoreEntrySearchCriteria)
                );
            }
        );

        // This is a new ArrayList, and it stays empty if the callback never ran.
        return externalConfigurationStoreEntries;
    }

    /**
     * This overload and the one-argument insert and update below forward isBatchContext() to their
     * two-argument forms, so callers that name no mode follow the inherited context.
     */
    public ExternalConfigurationStoreEntry getById(String id) {
        return getById(id, isBatchContext());
    }

    public ExternalConfigurationStoreEntry getById(String id, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).getById(id);
    }

    public int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry) {
        return insert(externalConfigurationStoreEntry, isBatchContext());
    }

    public int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).insert(externalConfigurationStoreEntry);
    }

    public int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry) {
        return update(externalConfigurationStoreEntry, isBatchContext());
    }

    public int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).update(externalConfigurationStoreEntry);
    }

    /**
     * Uses the no-argument getMapperWithCurrentContext rather than isBatchContext() or an explicit
     * flag, unlike insert and update.
     */
    public int deleteById(String id) {
        return getMapperWithCurrentContext().deleteById(id);
    }
}
