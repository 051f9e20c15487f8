/*
 * Request data for building test cases by hand from uploaded message packages. Its two pattern
 * getters fall back to built-in file name patterns when no pattern is set.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class CreateTestcasesManuallyRequest {

    /**
     * Each default pattern captures a named group "correlation" of word characters after the
     * prefix, with an optional extension. For example, "in-A17.xml" yields correlation "A17".
     */
    private static final String DEFAULT_INBOUND_FILE_NAME_PATTERN = "in-(?<correlation>\\w+)(?:\\.\\w+)?";
    private static final String DEFAULT_SINGLE_OUTBOUND_FILE_NAME_PATTERN = "out-(?<correlation>\\w+)(?:\\.\\w+)?";

    private String integrationObjectId;
    private String newTemplateTitle;
    private String templateId;
    private List<String> testObjectIds;
    private String testcaseTitle;
    /**
     * Both expressions start as AUTO unless a caller sets them.
     */
    private String messageExpr = "AUTO";
    private String partnerExpr = "AUTO";
    private TestCaseType testCaseType;
    private String landscapeId;
    private String archivePath;
    private boolean calculateOrderNumbersForcibly;
    private String defaultAgentB2BScenarioIntegrationObjectId;
    private boolean suppressValidationErrorsIfPossible;
    private boolean uploadOnlyMatchingMessageGroups;

    private String inboundPayloadFileNamePattern;
    private String outboundPayloadFileNamePattern;

    @ToString.Exclude
    private List<UploadedMessagesPackageDto> messagesPackageDtos;

    /**
     * Returns the set pattern unless it is null, empty or whitespace, in which case it returns the
     * default. The outbound getter follows the same rule.
     */
    public String getInboundPayloadFileNamePattern() {
        return StringUtils.defaultIfBlank(inboundPayloadFileNamePattern, DEFAULT_INBOUND_FILE_NAME_PATTERN);
    }

    public String getOutboundPayloadFileNamePattern() {
        return StringUtils.defaultIfBlank(outboundPayloadFileNamePattern, DEFAULT_SINGLE_OUTBOUND_FILE_NAME_PATTERN);
    }
}
