/*
 * Orders the points in PI/PO processing where a message can be captured, each with a number and a
 * display title.
 */
package com.garravan.irt.common.model.enumeration;

public enum MessageProcessingStage {
    NONE(0, "None"),
    BEFORE_SENDER_MAPPING(1, "Before sender mapping"),
    AFTER_SENDER_MAPPING(2, "After sender mapping"),
    AFTER_RESULT_MAPPING(3, "After result mapping"),
    SYNC_SERVICE_RESPONSE(4, "Synchronous service response");

    /**
     * Runs from 0 to 4 in declaration order, so it matches ordinal(); NONE is 0 and
     * SYNC_SERVICE_RESPONSE is 4.
     */
    private final int stageNumber;
    private final String title;

    MessageProcessingStage(int stageNumber, String title) {
        this.stageNumber = stageNumber;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getStageNumber() {
        return stageNumber;
    }
}
