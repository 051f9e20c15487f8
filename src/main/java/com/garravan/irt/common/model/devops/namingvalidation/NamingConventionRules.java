/*
 * Entity holding one agent's naming convention rules as raw CSV text, plus who last changed it and
 * when.
 */
package com.garravan.irt.common.model.devops.namingvalidation;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The naming convention rules of an agent, kept as the uploaded CSV text.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class NamingConventionRules extends AbstractEntity {

    private String organizationId;
    private String agentId;

    /**
     * The CSV can be long, so it stays out of toString.
     */
    @ToString.Exclude
    private String rulesCsv;

    private Date updatedAt;
    private String updatedBy;
}
