/*
 * Filters messages by their position and routing fields and allows sorting by branch id or child
 * count. wrapParams only normalizes the text fields; the Integer and Boolean fields are left
 * untouched.
 */
package com.garravan.irt.common.dto.filter;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Page filter of messages. All fields are compared exactly; a blank text field does not filter.
 */
@Getter
@Setter
@ToString
public class MessageFilter extends AbstractFilter {

    /**
     * Only these two columns pass validateSortEntitiesColumnNames; any other sort column makes it
     * throw.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList("BRANCH_ID", "CHILD_COUNT");

    private String testCaseId;
    private String groupId;
    private String modelStepId;
    private String activity;
    private String branchId;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    private Integer childCount;
    private Boolean relatesToFirstMpl;
    private String fromParty;
    private String fromComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String toParty;
    private String toComponent;

    public MessageFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Turns blank text parameters into null so that the query skips them instead of comparing
     * with an empty string.
     */
    public void wrapParams() {
        // trimToNull both trims and nulls: "  X1 " becomes "X1", while "" or "   " becomes null;
        // unlike the LIKE helper no % is added, so values stay exact.
        testCaseId = StringUtils.trimToNull(testCaseId);
        groupId = StringUtils.trimToNull(groupId);
        modelStepId = StringUtils.trimToNull(modelStepId);
        activity = StringUtils.trimToNull(activity);
        branchId = StringUtils.trimToNull(branchId);
        garravanSplitIndex = StringUtils.trimToNull(garravanSplitIndex);
        garravanMulticastIndex = StringUtils.trimToNull(garravanMulticastIndex);
        fromParty = StringUtils.trimToNull(fromParty);
        fromComponent = StringUtils.trimToNull(fromComponent);
        interfaceName = StringUtils.trimToNull(interfaceName);
        interfaceNamespace = StringUtils.trimToNull(interfaceNamespace);
        toParty = StringUtils.trimToNull(toParty);
        toComponent = StringUtils.trimToNull(toComponent);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
