/*
 * Binds the message page filter sent by the web UI and converts it into a MessageFilter for one
 * organization. Paging and sorting come from the base class, and the remaining fields are copied
 * one to one.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.MessageFilter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class MessageFilterRequest extends AbstractFilterRequest {

    private String testCaseId;
    private String groupId;
    private String modelStepId;
    private String activity;
    /**
     * The JSON key is BRANCH_ID, not branchId, and CHILD_COUNT below works the same way, so
     * renaming these fields does not change the wire format.
     */
    @JsonProperty("BRANCH_ID")
    private String branchId;
    /**
     * Boxed types keep an omitted value as null instead of 0 or false.
     */
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    @JsonProperty("CHILD_COUNT")
    private Integer childCount;
    private Boolean relatesToFirstMpl;
    private String fromParty;
    private String fromComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String toParty;
    private String toComponent;

    public MessageFilter toMessageFilter(String organizationId) {
        // Paging is filled first on a fresh filter created with the caller's organization; the
        // field copies that follow do not touch paging.
        MessageFilter filter = fillPaging(new MessageFilter(organizationId));
        filter.setTestCaseId(testCaseId);
        filter.setGroupId(groupId);
        filter.setModelStepId(modelStepId);
        filter.setActivity(activity);
        filter.setBranchId(branchId);
        filter.setSplitIndex(splitIndex);
        filter.setMulticastIndex(multicastIndex);
        filter.setGarravanSplitIndex(garravanSplitIndex);
        filter.setGarravanMulticastIndex(garravanMulticastIndex);
        filter.setChildCount(childCount);
        filter.setRelatesToFirstMpl(relatesToFirstMpl);
        filter.setFromParty(fromParty);
        filter.setFromComponent(fromComponent);
        filter.setInterfaceName(interfaceName);
        filter.setInterfaceNamespace(interfaceNamespace);
        filter.setToParty(toParty);
        filter.setToComponent(toComponent);
        return filter;
    }

}
