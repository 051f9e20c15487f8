/*
 * Immutable iFlow match with package, version, agent and runtime details, plus nested sender and
 * receiver lists; each object here is built through Lombok's builder.
 */
package com.garravan.irt.ai.domain.iflow;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class IflowSearchResult {

    private final String id;

    private final String name;

    private final String displayedName;

    private final String packageName;

    private final String version;

    private final Date lastChangeDate;

    private final String agentId;

    private final String agentSystemName;

    private final String runtimeStatus;

    private final String description;

    private final List<Sender> senders;

    private final List<Receiver> receivers;

    /**
     * Inbound endpoint holding the system, name, component type and URL of a sender.
     */
    @Getter
    @Builder
    public static class Sender {

        private final String system;

        private final String name;

        private final String componentType;

        private final String url;
    }

    /**
     * Outbound endpoint that holds only a component type and URL, unlike Sender.
     */
    @Getter
    @Builder
    public static class Receiver {

        private final String componentType;

        private final String url;
    }
}
