/*
 * Holds the inputs of one tag import as a serializable value: organization and agent, three flags,
 * name-or-index column selectors for four kinds of names, and two CSV payloads. Lombok generates
 * the accessors, equality, toString and builder.
 */
package com.garravan.irt.changetracking.tag.tagsimport.dto;

import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder(builderMethodName = "hiddenBuilder")
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TagsImportRequest implements Serializable {

    private String organizationId;
    private String agentSystemId;
    private Platform agentPlatform;

    private boolean hasHeader;
    private boolean previewMode;
    private boolean overwriteLinks;

    private String[] tagNameColumnNamesOrIndexes;
    private String[] integrationObjectNameColumnNamesOrIndexes;
    private String[] senderChannelNameColumnNamesOrIndexes;
    private String[] receiverChannelNameColumnNamesOrIndexes;

    private byte[] objectNameMappingRulesCsvPayload;

    /**
     * Leaves the raw CSV bytes out of toString output.
     */
    @ToString.Exclude
    private byte[] csvPayload;

    /**
     * Presets the two values; every other field stays null or false unless set on the returned
     * builder.
     */
    public static TagsImportRequestBuilder builder(String organizationId, byte[] csvPayload) {
        return hiddenBuilder()
            .organizationId(organizationId)
            .csvPayload(csvPayload);
    }
}
