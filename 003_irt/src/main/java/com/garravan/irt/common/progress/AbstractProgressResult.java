/*
 * Holds the shared result state of a running process: request and organization ids, an in-memory
 * progress log, related and finished synchronization request ids and their events, cancel flags,
 * messages and timing. logProgress writes each message to SLF4J and appends it to the log while
 * holding the ProcessLock for this requestId, so concurrent writers for one request are
 * serialized. syncResult hands the whole object to an optional listener. finish fixes the
 * duration, and getTimePassed reads it. The collection getters create their collection on first
 * use and so never return null.
 */
package com.garravan.irt.common.progress;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.util.EventListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.event.Level;

@Slf4j
@Getter
@Setter
@ToString(of = {"requestId"})
public abstract class AbstractProgressResult implements ProgressLogger, Serializable {

    protected final String requestId;
    protected final String organizationId;

    private Set<String> relatedSynchronizationRequests;
    private Set<String> finishedSynchronizationRequests;
    private List<SynchronizationFinishedEvent> synchronizationFinishedEvents;

    private boolean addDateToLog;

    private List<String> progressLogs;

    // Transient and ignored by Jackson, so the listener is not carried by Java serialization or
    // JSON. Until it is set again, syncResult does nothing.
    @JsonIgnore
    private transient EventListener<AbstractProgressResult> resultSynchronizationListener;

    // Volatile so that a flag changed on one thread is seen by a worker thread reading it without
    // the lock.
    private volatile boolean cancellable;

    private volatile boolean cancelled;

    private boolean finished;

    private String errorMessage;
    private String infoMessage;

    private final Date startTime = new Date();
    private Date endTime;
    private long duration;

    @Override
    public AbstractProgressResult logProgress(String message) {
        return logProgress(Level.DEBUG, message);
    }

    @Override
    public AbstractProgressResult logProgress(Level level, String message) {
        // The lock is keyed by requestId and guards only the log append. The other fields are read
        // and written without it.
        ProcessLock.lock(requestId);
        try {
            // A null level skips SLF4J output, but the message is still recorded in progressLogs.
            if (level != null) {
                log.atLevel(level).log(message);
            }
            // With addDateToLog set, the entry is the DATE_FORMAT_FOR_TRACES time of the call, a
            // space, then the message.
            if (addDateToLog) {
                getProgressLogs().add(String.format("%s %s", DATE_FORMAT_FOR_TRACES.format(new Date()), message));
            } else {
                getProgressLogs().add(message);
            }
        } finally {
            ProcessLock.unlock(requestId);
        }
        return this;
    }

    @Override
    public void syncResult() {
        if (resultSynchronizationListener != null) {
            resultSynchronizationListener.process(this);
        }
    }

    public AbstractProgressResult(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }

    public void finish() {
        finished = true;
        endTime = new Date();
        // Duration is in milliseconds. Calling finish again moves endTime and recomputes duration.
        duration = endTime.getTime() - startTime.getTime();
    }

    public long getTimePassed() {
        // Before finish this is the live elapsed time in milliseconds since construction. After
        // finish it stays fixed.
        return finished ? duration : new Date().getTime() - getStartTime().getTime();
    }

    public List<String> getProgressLogs() {
        if (progressLogs == null) {
            progressLogs = new ArrayList<>();
        }
        return progressLogs;
    }

    public Set<String> getRelatedSynchronizationRequests() {
        if (relatedSynchronizationRequests == null) {
            relatedSynchronizationRequests = new HashSet<>();
        }
        return relatedSynchronizationRequests;
    }

    public Set<String> getFinishedSynchronizationRequests() {
        if (finishedSynchronizationRequests == null) {
            finishedSynchronizationRequests = new HashSet<>();
        }
        return finishedSynchronizationRequests;
    }

    public boolean hasUnfinishedSynchronizationRequests() {
        // Compares set sizes only. For example, related {a, b} and finished {b, c} give false,
        // while related {a, b} and finished {a} give true.
        return getRelatedSynchronizationRequests().size() != getFinishedSynchronizationRequests().size();
    }

    public List<SynchronizationFinishedEvent> getSynchronizationFinishedEvents() {
        if (synchronizationFinishedEvents == null) {
            synchronizationFinishedEvents = new ArrayList<>();
        }
        return synchronizationFinishedEvents;
    }
}
