/*
 * Request bean for generating default parameter mapping rules over an ordered list of
 * environments. validate checks the fields and throws ApplicationException on the first problem it
 * finds, so the fields can be relied on only after validate returns normally.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.devops.Environment;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest implements Serializable {

    private List<Environment> environments = new ArrayList<>();
    private Platform platform;
    private TransportWorkflow transportWorkflow;

    /**
     * At least two environments (one hop), each with a system id and a description, plus platform
     * and workflow.
     */
    public void validate() {
        // The checks run in a fixed order (platform, workflow, environments, then each
        // environment), so a request missing several things reports only the first.
        if (platform == null) {
            throw new ApplicationException("Platform must be defined");
        }
        if (transportWorkflow == null) {
            throw new ApplicationException("Transport workflow must be defined");
        }
        // A null list is treated like a short one. One environment gives size 1 and fails; two
        // environments form one hop and pass.
        if (environments == null || environments.size() < 2) {
            throw new ApplicationException("At least 2 environments must be defined");
        }
        for (Environment environment : environments) {
            // Blank means null, empty or whitespace only. A single bad environment anywhere in the
            // list fails the whole request.
            if (StringUtils.isBlank(environment.getSystemId()) || StringUtils.isBlank(environment.getSystemDescription())) {
                throw new ApplicationException("System id and system description must be defined for every environment");
            }
        }
    }
}
