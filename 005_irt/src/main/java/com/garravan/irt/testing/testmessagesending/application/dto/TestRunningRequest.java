/*
 * A serializable data holder that carries a test run's identifiers, content type, payload bytes,
 * string-to-string configuration map and checksum between components. It has no behavior of its
 * own: each field is set and read through a plain getter/setter pair with no validation, defaults
 * or copying, so any field left unset reads back as null.
 */
package com.garravan.irt.testing.testmessagesending.application.dto;

import java.io.Serializable;
import java.util.Map;

public class TestRunningRequest implements Serializable {

    /**
     * Fixing the serial version keeps instances serialized before a compatible field change
     * readable afterwards, because Java would otherwise derive the id from the class shape and
     * reject the older form.
     */
    private static final long serialVersionUID = 1L;

    private String webAppId;

    private String testRunId;

    private String inboundMessageId;

    private String messageId;

    private String testCaseProcessingType;

    private String contentType;

    /**
     * The array is stored and returned by reference, so a caller that changes the bytes after
     * setting them also changes what this request holds; the same holds for the third-stage
     * payload and the configuration map.
     */
    private byte[] messagePayload;

    private Map<String, String> dynamicConfiguration;

    private String checksum;

    private byte[] thirdStageMessagePayload;

    public String getWebAppId() {
        return webAppId;
    }

    public void setWebAppId(String webAppId) {
        this.webAppId = webAppId;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(String testRunId) {
        this.testRunId = testRunId;
    }

    public String getInboundMessageId() {
        return inboundMessageId;
    }

    public void setInboundMessageId(String inboundMessageId) {
        this.inboundMessageId = inboundMessageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTestCaseProcessingType() {
        return testCaseProcessingType;
    }

    public void setTestCaseProcessingType(String testCaseProcessingType) {
        this.testCaseProcessingType = testCaseProcessingType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getMessagePayload() {
        return messagePayload;
    }

    public void setMessagePayload(byte[] messagePayload) {
        this.messagePayload = messagePayload;
    }

    public Map<String, String> getDynamicConfiguration() {
        return dynamicConfiguration;
    }

    public void setDynamicConfiguration(Map<String, String> dynamicConfiguration) {
        this.dynamicConfiguration = dynamicConfiguration;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public byte[] getThirdStageMessagePayload() {
        return thirdStageMessagePayload;
    }

    public void setThirdStageMessagePayload(byte[] thirdStageMessagePayload) {
        this.thirdStageMessagePayload = thirdStageMessagePayload;
    }
}
