/*
 * Contract for recording progress with chainable logProgress calls and a syncResult hook, plus one
 * shared trace timestamp format. FastDateFormat is thread-safe, so the constant can serve all
 * threads. SimpleProgressLogger keeps messages in a list created on first use. It ignores the
 * level, takes no lock and does nothing on sync.
 */
package com.garravan.irt.common.progress;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.event.Level;

public interface ProgressLogger {

    /**
     * Pattern gives day-month-year, then 24-hour time with milliseconds.
     */
    FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss.SSS");

    ProgressLogger logProgress(String message);

    ProgressLogger logProgress(Level level, String message);

    void syncResult();

    class SimpleProgressLogger implements ProgressLogger {

        private List<String> progressLogs;

        public List<String> getProgressLogs() {
            if (progressLogs == null) {
                progressLogs = new ArrayList<>();
            }
            return progressLogs;
        }

        @Override
        public ProgressLogger logProgress(String message) {
            getProgressLogs().add(message);
            return this;
        }

        @Override
        public ProgressLogger logProgress(Level level, String message) {
            // The level is dropped, so nothing reaches SLF4J and only the list grows.
            logProgress(message);
            return this;
        }

        @Override
        public void syncResult() {
            // do nothing
        }
    }
}
