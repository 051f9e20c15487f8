/*
 * Describes one agent for display, built through the Lombok builder and read through getters; any
 * field the builder leaves unset stays null or false.
 */
package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.common.model.enumeration.Platform;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
class AgentDataForUI {

    private String id;
    private String systemId;
    private Platform platform;
    private String urlRemovingDefaultPortIfNecessary;
    private boolean openMessagesViaDispatcher;
    private String itspacesPrefix;
    private boolean integrationSuite;
    private String defaultRuntimeLocationId;
}
