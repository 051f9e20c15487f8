/*
 * Exposes one POST endpoint that takes an optional API proxy recording message and an optional
 * integration object id and passes both to the recording service's SEDA route sender, logging the
 * body at debug level first.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.testing.testcase.recording.apimgmt.ApiProxyRecordingService;
import com.garravan.irt.testing.testcase.recording.apimgmt.dto.ApiProxyRecordMessageRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/api-proxy")
@AllArgsConstructor
public class ApiProxyRecordingController {

    private final ApiProxyRecordingService apiProxyRecordingService;

    /**
     * Both inputs are optional, so a call with no body or no id reaches the service with null
     * values. The handler returns void, so Spring answers with an empty 200 when the service
     * returns normally.
     */
    @PostMapping(path = "/record-messages")
    public void testReadWithoutBody(@RequestBody(required = false) ApiProxyRecordMessageRequest request,
                                    @RequestParam(value = "integrationObjectId", required = false) String integrationObjectId) {
        log.debug("POST /api/api-proxy/record-messages. Request body: {}", request);
        apiProxyRecordingService.sendRequestToSedaRoute(request, integrationObjectId);
    }

}
