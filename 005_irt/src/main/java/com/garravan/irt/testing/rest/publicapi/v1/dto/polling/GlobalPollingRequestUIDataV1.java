/*
 * Converts a polling request into a flat public API object for the user interface. Both static
 * factories copy the same eleven fields in the same order, so either source gives an identical
 * shape. One reads the live GlobalPollingRequest model and the other an already prepared
 * GlobalPollingRequestForUI. They differ only in the overview text: the first computes it by
 * calling buildOverview, the second copies a stored value. Each factory reads its argument at
 * once, so passing null throws a NullPointerException before any object is returned.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.polling;

import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.garravan.irt.testing.rest.dto.polling.GlobalPollingRequestForUI;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GlobalPollingRequestUIDataV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String pollingRequestId;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date startTime;
    /**
     * Unlike startTime, endTime is not marked required in the schema, and neither is the duration
     * field below it.
     */
    private Date endTime;
    private long duration;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private long timePassed;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private WsPollingStatus status;
    private String reason;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean finished;
    private String errorMessage;
    private String username;
    private String overview;

    /**
     * The compiler picks this overload or the one below from the static type of the argument, so a
     * caller holding the model always reaches this version.
     */
    public static GlobalPollingRequestUIDataV1 buildFromGlobalPollingRequest(GlobalPollingRequest globalPollingRequest) {
        GlobalPollingRequestUIDataV1 globalPollingRequestUIData = new GlobalPollingRequestUIDataV1();
        globalPollingRequestUIData.setPollingRequestId(globalPollingRequest.getPollingRequestId());
        globalPollingRequestUIData.setStartTime(globalPollingRequest.getStartTime());
        globalPollingRequestUIData.setEndTime(globalPollingRequest.getEndTime());
        globalPollingRequestUIData.setDuration(globalPollingRequest.getDuration());
        globalPollingRequestUIData.setTimePassed(globalPollingRequest.getTimePassed());
        globalPollingRequestUIData.setStatus(globalPollingRequest.getStatus());
        globalPollingRequestUIData.setReason(globalPollingRequest.getReason());
        globalPollingRequestUIData.setFinished(globalPollingRequest.isFinished());
        globalPollingRequestUIData.setErrorMessage(globalPollingRequest.getErrorMessage());
        globalPollingRequestUIData.setUsername(globalPollingRequest.getUsername());
        // The overview is built at conversion time by the model, so it reflects the model's state
        // at the moment this factory runs.
        globalPollingRequestUIData.setOverview(globalPollingRequest.buildOverview());
        return globalPollingRequestUIData;
    }

    /**
     * This overload suits callers that already hold a UI projection and have no model to rebuild
     * the overview from.
     */
    public static GlobalPollingRequestUIDataV1 buildFromGlobalPollingRequest(GlobalPollingRequestForUI globalPollingRequestForUI) {
        GlobalPollingRequestUIDataV1 globalPollingRequestUIData = new GlobalPollingRequestUIDataV1();
        globalPollingRequestUIData.setPollingRequestId(globalPollingRequestForUI.getPollingRequestId());
        globalPollingRequestUIData.setStartTime(globalPollingRequestForUI.getStartTime());
        globalPollingRequestUIData.setEndTime(globalPollingRequestForUI.getEndTime());
        globalPollingRequestUIData.setDuration(globalPollingRequestForUI.getDuration());
        globalPollingRequestUIData.setTimePassed(globalPollingRequestForUI.getTimePassed());
        globalPollingRequestUIData.setStatus(globalPollingRequestForUI.getStatus());
        globalPollingRequestUIData.setReason(globalPollingRequestForUI.getReason());
        globalPollingRequestUIData.setFinished(globalPollingRequestForUI.isFinished());
        globalPollingRequestUIData.setErrorMessage(globalPollingRequestForUI.getErrorMessage());
        globalPollingRequestUIData.setUsername(globalPollingRequestForUI.getUsername());
        // The overview is copied as stored on the projection, with no call to buildOverview here.
        globalPollingRequestUIData.setOverview(globalPollingRequestForUI.getOverview());
        return globalPollingRequestUIData;
    }

}
