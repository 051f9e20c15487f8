/*
 * Identifies one script by agent, tracked object group and script name.
 */
package com.garravan.irt.common.dto.ide;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SearchMessagesRelatedToScriptRequest {

    private String agentId;
    private String trackedObjectGroupId;
    private String scriptName;
}
