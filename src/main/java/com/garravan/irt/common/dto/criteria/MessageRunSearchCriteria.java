/*
 * Filters the message runs of one organization by test run ids, external message ids and a run
 * status. The builder(organizationId) entry point seeds Lombok's builder with the organization id,
 * and build() runs the four-argument constructor, so fields left unset on the builder are null.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.MessageRunStatus;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunIds;
    private List<String> externalMessageIds;
    /**
     * Holds one status value; null leaves it unset.
     */
    private MessageRunStatus runStatus;

    public MessageRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public MessageRunSearchCriteria(
            String organizationId,
            List<String> testRunIds,
            List<String> externalMessageIds,
            MessageRunStatus runStatus
    ) {
        super(organizationId);
        this.testRunIds = testRunIds;
        this.externalMessageIds = externalMessageIds;
        this.runStatus = runStatus;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static MessageRunSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
