/*
 * Exposes REST endpoints under /api/consumer to list, read, create, update and delete Consumer
 * records, test a consumer condition and trigger an alert check for one consumer. Every handler
 * first gets the organization id from UserSearchService and passes it to ConsumerService with the
 * request data, so each lookup or change is scoped to that organization. Responses are wrapped in
 * ResponseDto. Read endpoints add boolean custom properties computed from the caller's granted
 * roles. Write endpoints are restricted with @Secured and return a readable message, plus the data
 * for create and update.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.CreateConsumerRequest;
import com.garravan.irt.common.dto.request.TestConsumerConditionRequest;
import com.garravan.irt.common.dto.request.UpdateConsumerRequest;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.supporttool.ConsumerService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/consumer")
@RequiredArgsConstructor
public class ConsumerController {

    /**
     * Performs every consumer lookup and change. Each call made here receives the organization id
     * from userSearchService as its last argument, after the path or body values.
     */
    private final ConsumerService consumerService;
    /**
     * Asked once per handler for the organization id, so each service call within one request is
     * tied to a single organization.
     */
    private final UserSearchService userSearchService;

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllConsumersWithAgentInfo() {
        log.info("GET /api/consumer");
        List<Consumer> consumers = consumerService.getAllWithAgentInfo(userSearchService.retrieveOrganizationId());
        log.info("GET /api/consumer successfully finished: {}", consumers);
        return ResponseDto.create()
                .data(consumers)
                .customProperty(
                        "canManageConsumers",
                        AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTSupportToolManager")
                );
    }

    @GetMapping(path = "/agent-system-id/{agentSystemId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getConsumersByAgentSystemId(@PathVariable("agentSystemId") String agentSystemId) {
        log.info("GET /api/consumer/agent-system-id/{}", agentSystemId);
        List<Consumer> consumers = consumerService.getByAgentSystemId(agentSystemId, userSearchService.retrieveOrganizationId());
        log.info("GET /api/consumer/agent-system-id/{}  successfully finished: {}", agentSystemId, consumers);
        return ResponseDto.create()
                .data(consumers)
                .customProperty(
                        "canManageConsumers",
                        AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTSupportToolManager")
                )
                .customProperty(
                        "canManageApplicationConfig",
                        AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTApplicationManager")
                );
    }

    @GetMapping(path = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getConsumerById(@PathVariable("id") String id) {
        log.info("GET /api/consumer/{}", id);
        Consumer consumer = consumerService.getByIdAndOrganizationId(id, userSearchService.retrieveOrganizationId());
        log.info("GET /api/consumer/{} successfully finished", id);
        return ResponseDto.create()
                .data(consumer)
                .customProperty(
                        "canManageRules",
                        AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTSupportToolOperator")
                                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTSupportToolManager")
                )
                .customProperty(
                        "canManageConsumers",
                        AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTSupportToolManager")
                );
    }

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolManager"})
    public ResponseDto createConsumer(
        @RequestBody CreateConsumerRequest createConsumerRequest
    ) throws LicenseException {
        log.info("POST /api/consumer {}", createConsumerRequest);
        Consumer consumer = consumerService.createConsumer(createConsumerRequest, userSearchService.retrieveOrganizationId());
        log.info("POST /api/consumer {} successfully finished: {}", createConsumerRequest, consumer);
        // The message is built from the request's consumer name and agent system id, not from the
        // returned Consumer. For example, a request naming consumer A for agent S gives "Consumer
        // A was successfully created for agent S".
        return ResponseDto.create()
                .message(
                        String.format(
                                "Consumer %s was successfully created for agent %s",
                                createConsumerRequest.getConsumerName(),
                                createConsumerRequest.getAgentSystemId()
                        )
                )
                .data(consumer);
    }

    /**
     * The PUT path carries no id, so the service can only identify the target consumer from the
     * request body and the organization id.
     */
    @PutMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolManager"})
    public ResponseDto updateConsumer(
            @RequestBody UpdateConsumerRequest updateConsumerRequest
    ) {
        log.info("PUT /api/consumer {}", updateConsumerRequest);
        Consumer consumer = consumerService.updateConsumer(updateConsumerRequest, userSearchService.retrieveOrganizationId());
        log.info("PUT /api/consumer {} successfully finished: {}", updateConsumerRequest, consumer);
        return ResponseDto.create()
                .message(
                        String.format("Consumer %s was successfully updated", updateConsumerRequest.getConsumerName())
                )
                .data(consumer);
    }

    /**
     * Deletes by id within the organization. The response carries only a confirmation message and
     * no data, because the service call returns nothing that is used here.
     */
    @DeleteMapping(path = "/{consumerId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolManager"})
    public ResponseDto deleteConsumerById(@PathVariable("consumerId") String consumerId) {
        log.info("DELETE /api/consumer/{}", consumerId);
        consumerService.deleteById(consumerId, userSearchService.retrieveOrganizationId());
        log.info("DELETE /api/consumer/{} successfully finished", consumerId);
        return ResponseDto.create().message("Consumer was successfully deleted");
    }

    @PostMapping(
            path = "/test-condition",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testConsumerCondition(@RequestBody TestConsumerConditionRequest testConsumerConditionRequest) {
        log.debug("POST /api/consumer/test-condition. Request body: {}", testConsumerConditionRequest);
        consumerService.testConsumerCondition(
                testConsumerConditionRequest.getCondition(),
                testConsumerConditionRequest.getRuntimeLocationId(),
                testConsumerConditionRequest.getAgentId(),
                userSearchService.retrieveOrganizationId()
        );
        log.debug("POST /api/consumer/test-condition successfully finished");
        return ResponseDto.create().message("Test request completed successfully");
    }

    /**
     * The service checks and polls alerts for one consumer, and the reply is phrased from the
     * returned count. A LicenseException from the service propagates unhandled, like in
     * createConsumer.
     */
    @GetMapping(path = "/{consumerId}/check-alerts", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTSupportToolOperator", "ROLE_IRTSupportToolManager"})
    public ResponseDto checkAndPollAlertsByConsumer(@PathVariable("consumerId") String consumerId) throws LicenseException {
        log.info("GET /api/consumer/{}/alert-polling", consumerId);
        int foundAlertsCount = consumerService.checkAndPollAlertsByConsumer(consumerId, userSearchService.retrieveOrganizationId());
        // A count of 0 gives the fixed no-alerts message. Any other value is formatted into the
        // longer text; for example, a count of 3 yields a message starting "3 alerts were found",
        // which also notes that email and webhook processing runs asynchronously.
        if (foundAlertsCount == 0) {
            return ResponseDto.create().message("New alerts were not found");
        } else {
            return ResponseDto.create().message(
                    String.format(
                            "%d alerts were found on the chosen consumer. They will checked and registered if needs, external integration part " +
                                    "(email sending, webhook triggering) will be processed asynchronously " +
                                    "if it's configured",
                            foundAlertsCount
                    )
            );
        }
    }
}
