package com.garravan.irt.common.model.apimanagementobjectmodel;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A policy the testing tool adds to an API proxy: its policy type (e.g. "Javascript"), name,
 * additional settings ("key=value"), policy XML and attached resources (e.g. the script of a
 * Javascript policy).
 */
@Getter
@ToString(exclude = "content")
public class GarravanPolicy {

    private final String type;
    private final String name;
    private final String additionalSettings;
    private final byte[] content;
    private final List<Resource> resources;

    public GarravanPolicy(String type, String name, String additionalSettings, byte[] content) {
        this(type, name, additionalSettings, content, new ArrayList<>());
    }

    public GarravanPolicy(String type, String name, String additionalSettings, byte[] content, List<Resource> resources) {
        this.type = type;
        this.name = name;
        this.additionalSettings = additionalSettings;
        this.content = content;
        this.resources = resources;
    }

    /**
     * A file resource of a policy: name, type (file extension, e.g. "js") and content.
     */
    @Getter
    @AllArgsConstructor
    @ToString(exclude = "content")
    public static class Resource {

        private final String name;
        private final String type;
        private final byte[] content;
    }
}
