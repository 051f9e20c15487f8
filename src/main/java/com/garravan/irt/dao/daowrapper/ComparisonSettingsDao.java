/*
 * Stores comparison settings and their separate settings data records through
 * ComparisonSettingsMapper. Every method takes a batchMode flag that picks the default or the
 * batch mapper the constructor passed to AbstractDao. Settings and settings data have their own
 * insert and delete methods, so callers create and remove the two kinds of record themselves.
 * Deletions by id list and the multi-id data select go through AbstractDao helpers rather than
 * calling the mapper with the whole list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.dao.ComparisonSettingsMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Shared comparison settings and the settings data they point to.
 */
@Component
@DaoComponent
public class ComparisonSettingsDao extends AbstractDao<ComparisonSettingsMapper> {

    public ComparisonSettingsDao(
        ComparisonSettingsMapper mapper,
        @Qualifier("batchComparisonSettingsMapper") ComparisonSettingsMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ComparisonSettings> searchByCriteria(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(comparisonSettingsSearchCriteria);
    }

    /**
     * Settings stored for this combination of message, partner, test case and integration object.
     */
    public List<ComparisonSettings> selectByUniqueKey(String message, String partner, String testCaseId, String integrationObjectId, boolean batchMode) {
        // Returns a list rather than a single row, so callers must cope with zero or several
        // matches for one combination.
        return getMapperWithCurrentContext(batchMode).selectByUniqueKey(message, partner, testCaseId, integrationObjectId);
    }

    public int insert(ComparisonSettings comparisonSettings, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(comparisonSettings);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // As in the other list deletes, the mapper is fixed when the method reference is built,
        // before the helper starts working through the ids.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public ComparisonSettingsData selectComparisonSettingsDataById(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectComparisonSettingsDataById(id, organizationId);
    }

    public List<ComparisonSettingsData> selectComparisonSettingsDataByIds(List<String> ids, String organizationId, boolean batchMode) {
        List<ComparisonSettingsData> comparisonSettingsDataList = new ArrayList<>();
        // CollectionUtils.isEmpty covers both null and empty lists; either one returns a new,
        // empty, modifiable ArrayList without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return comparisonSettingsDataList;
        }
        // Each sublist's rows are appended to the one shared result list, so rows from all
        // sublists end up together in the order the calls run. The first argument is one more than
        // the number of ids, e.g. 4 for 3 ids.
        performPartialOperation(ids.size() + 1, ids, sublist -> comparisonSettingsDataList.addAll(
            getMapperWithCurrentContext(batchMode).selectComparisonSettingsDataByIds(sublist, organizationId)
        ));
        return comparisonSettingsDataList;
    }

    public int insertComparisonSettingsData(ComparisonSettingsData comparisonSettingsData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertComparisonSettingsData(comparisonSettingsData);
    }

    public int updateComparisonSettingsData(ComparisonSettingsData comparisonSettingsData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateComparisonSettingsData(comparisonSettingsData);
    }

    public int deleteComparisonSettingsDataByIds(List<String> ids, boolean batchMode) {
        // Deletes only settings data rows; comparison settings that point to them are removed
        // separately through deleteByIds.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteComparisonSettingsDataByIds);
    }
}
