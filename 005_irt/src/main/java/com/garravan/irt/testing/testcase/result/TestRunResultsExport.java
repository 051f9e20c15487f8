/*
 * Groups three maps from file name to BlobStoreEntry, for the inbound, expected and actual
 * payloads of exported test run results; Lombok generates the accessors and the all-args
 * constructor.
 */
package com.garravan.irt.testing.testcase.result;

import com.garravan.irt.common.model.BlobStoreEntry;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class TestRunResultsExport {
    private Map<String, BlobStoreEntry> inboundFileNameToPayload;
    private Map<String, BlobStoreEntry> expectedFileNameToPayload;
    private Map<String, BlobStoreEntry> actualFileNameToPayload;
}
