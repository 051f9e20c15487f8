/*
 * Filters integration objects of one agent or platform by text fields and sorts them by one of
 * four columns. Preparation takes three methods: initMappedSapUserNames turns the typed change-by
 * text into matching user names, wrapParams rewrites the text fields for LIKE matching, and
 * eraseRedundantSortsAndAddDefaultSortsIfNecessary trims the sorts to what the resolved platform
 * supports and replaces the sort list with a new one.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Page filter of integration objects of one agent or platform.
 */
@Getter
@Setter
@ToString
public class IntegrationObjectFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList("NAME", "SWC_NAME", "CHANGE_BY", "LAST_CHANGE_DATE");

    /**
     * Software components exist only for PRO objects, so this sort is dropped for other platforms.
     */
    private static final List<String> PRO_ONLY_COLUMN_NAMES = List.of("SWC_NAME");

    private String agentId;
    private Platform platform;
    private String name;
    private String swcName;
    private String changeBy;

    /**
     * SAP user names whose IRT user name contains changeBy; filled by initMappedSapUserNames.
     */
    private List<String> mappedSapUserNames = new ArrayList<>();

    public IntegrationObjectFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Must run before wrapParams, because afterwards changeBy holds % characters that
     * containsIgnoreCase would look for literally. Each call appends to the list, so a second call
     * adds the same names again. Example: changeBy "ann" with {"U1" -> "Anna", "U2" -> "Ben"} adds
     * "U1".
     */
    public void initMappedSapUserNames(Map<String, String> sapUserNameToIrtUserName) {
        if (StringUtils.isEmpty(changeBy) || MapUtils.isEmpty(sapUserNameToIrtUserName)) {
            return;
        }
        for (Map.Entry<String, String> entry : sapUserNameToIrtUserName.entrySet()) {
            if (StringUtils.containsIgnoreCase(entry.getValue(), changeBy)) {
                mappedSapUserNames.add(entry.getKey());
            }
        }
    }

    public void wrapParams() {
        name = wrapParamForLikeStatementIfNeedsWithIgnoringNull(name);
        swcName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(swcName);
        changeBy = wrapParamForLikeStatementIfNeedsWithIgnoringNull(changeBy);
    }

    /**
     * Removes the sorts that do not apply to the objects of the given platform and sorts by name
     * when no sort is left.
     */
    public void eraseRedundantSortsAndAddDefaultSortsIfNecessary(Platform resolvedPlatform) {
        List<SortEntity> applicableSortEntities = new ArrayList<>();
        if (sortEntities != null) {
            for (SortEntity sortEntity : sortEntities) {
                // A PRO platform keeps every sort; any other platform, a null one included, drops
                // SWC_NAME sorts. Example: [SWC_NAME DESC] on a non-PRO platform leaves nothing,
                // so NAME ASC is added.
                if (Platform.PRO.equals(resolvedPlatform) || !PRO_ONLY_COLUMN_NAMES.contains(sortEntity.getColumnName())) {
                    applicableSortEntities.add(sortEntity);
                }
            }
        }
        if (CollectionUtils.isEmpty(applicableSortEntities)) {
            applicableSortEntities.add(new SortEntity("NAME", SortEntity.SortDirection.ASC));
        }
        sortEntities = applicableSortEntities;
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
