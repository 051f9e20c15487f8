/*
 * ProgressLogger that discards every message and ignores sync, returning itself so chained
 * logProgress calls still compile and run.
 */
package com.garravan.irt.common.progress;

import org.slf4j.event.Level;

public class NoOpProgressLogger implements ProgressLogger {
    @Override
    public ProgressLogger logProgress(String message) {
        return this;
    }

    @Override
    public ProgressLogger logProgress(Level level, String message) {
        return this;
    }

    @Override
    public void syncResult() {
        // do nothing
    }
}
