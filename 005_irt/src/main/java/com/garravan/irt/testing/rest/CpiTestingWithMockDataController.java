/*
 * Serves mock data for a CPI test step. The step id, split and multicast indices, extra garravan
 * indices, correlation id and branch flag are read from the path and query. The two numeric
 * indices are parsed to Integer, and the service's ResponseEntity is returned unchanged. Info logs
 * bracket the lookup, and the second is written only if the service returns without throwing.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.testing.testcase.CpiTestingWithMockDataService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/cpi-testing-mock-data")
@AllArgsConstructor
public class CpiTestingWithMockDataController {

    private final CpiTestingWithMockDataService cpiTestingWithMockDataService;

    @PostMapping(path = "/step/{stepId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity findMockDataForTesting(@PathVariable("stepId") String stepId,
                                                 @RequestParam("split-index") String splitIndex,
                                                 @RequestParam(value = "multicast-index", required = false) String multicastIndex,
                                                 @RequestParam(value = "garravan-split-index", required = false) String garravanSplitIndex,
                                                 @RequestParam(value = "garravan-multicast-index", required = false) String garravanMulticastIndex,
                                                 @RequestParam("correlation-id") String correlationId,
                                                 @RequestParam(value = "ignore-branch-id", required = false) boolean ignoreBranchId) {
        log.info("POST /api/cpi-testing-mock-data/step/{}?split-index={}&multicast-index={}&garravan-split-index={}&garravan-multicast-index={}&correlation-id={}&ignore-branch-id={}",
            stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex, correlationId, ignoreBranchId
        );
        // split-index may be present but empty ("?split-index="), which becomes null here. A
        // non-numeric value throws NumberFormatException, and multicast-index behaves the same
        // way. The garravan indices are never parsed and are passed on as raw strings, possibly null.
        Integer splitIndexInt = null;
        if (StringUtils.isNotEmpty(splitIndex)) {
            splitIndexInt = Integer.parseInt(splitIndex);
        }
        Integer multicastIndexInt = null;
        if (StringUtils.isNotEmpty(multicastIndex)) {
            multicastIndexInt = Integer.parseInt(multicastIndex);
        }

        // The service receives null for an absent or empty index; for example,
        // ?split-index=2&multicast-index= passes 2 and null.
        ResponseEntity<String> mockDataForTesting = cpiTestingWithMockDataService.findMockDataForTesting(
            stepId,
            splitIndexInt,
            multicastIndexInt,
            garravanSplitIndex,
            garravanMulticastIndex,
            correlationId,
            ignoreBranchId
        );
        // The raw string indices are logged here, not the parsed ones, and ignore-branch-id is
        // left out of this message.
        log.info("Mock data for step {}, split-index={}, multicast-index={}, garravan-split-index={}, garravan-multicast-index={}, correlation-id {} was found.",
            stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex, correlationId
        );
        // Returned as is, so the service's status, headers and body reach the client unchanged.
        return mockDataForTesting;
    }
}
