package com.garravan.irt.testing.testcase.recording.apimgmt.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ApiProxyRecordMessageRequest {
    private Map<String, String> requestHeaders;
    private String requestBody;
    private Map<String, String> responseHeaders;
    private String responseBody;

    /**
     * Header values are left out and only header names are printed, while both bodies are printed
     * in full. recordMessages logs this at debug level.
     */
    @Override
    public String toString() {
        return "ApiProxyRecordMessageRequest{" +
            "requestHeaders names=" + (requestHeaders != null ? requestHeaders.keySet() : null) +
            ", requestBody='" + requestBody + '\'' +
            ", responseHeaders names=" + (responseHeaders != null ? responseHeaders.keySet() : null) +
            ", responseBody='" + responseBody + '\'' +
            '}';
    }
}
