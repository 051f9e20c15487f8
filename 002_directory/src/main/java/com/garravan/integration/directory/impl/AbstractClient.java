/*
 * Shared base for the directory web-service clients. It holds one static object factory, used by
 * subclasses to build request payloads, and one static mapper from administrative data to its
 * restricted form. It also turns a modify response's log messages into an exception. Subclasses
 * pass a response's LogMessageCollection to checkErrorsIfNeed. Unless that instance's
 * suppressErrorHandling flag is set, checkErrors then throws DirectoryOperationException with the
 * messages that LogMessageCollectionUtils selects.
 */
package com.garravan.integration.directory.impl;

import com.garravan.integration.directory.dto.LogMessageCollection;
import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.ObjectFactory;
import com.garravan.integration.directory.dto.RestrictedObjectAdministrativeData;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.integration.directory.mapper.AdministrativeDataCommonToRestrictedMapper;
import com.garravan.integration.directory.mapper.ObjectMapper;
import com.garravan.integration.directory.util.LogMessageCollectionUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractClient {

    /**
     * Static, so one factory instance is shared by every subclass and every client instance.
     */
    protected static final ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Static and shared; subclasses pass it into their own element mappers.
     */
    protected static final ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper = new AdministrativeDataCommonToRestrictedMapper();

    /**
     * Per instance and false by default, so modify calls are checked unless a caller turns this
     * off.
     */
    protected boolean suppressErrorHandling = false;

    public boolean isSuppressErrorHandling() {
        return suppressErrorHandling;
    }

    public void setSuppressErrorHandling(boolean suppressErrorHandling) {
        this.suppressErrorHandling = suppressErrorHandling;
    }

    /**
     * Method which wraps checkErrors() method and also optionally do no check
     * method execution result by setting flag suppressErrorHandling = true.
     */
    protected void checkErrorsIfNeed(LogMessageCollection logMessageCollection, String message) throws DirectoryOperationException {
        // When suppressed, the messages are not inspected and the caller receives the response
        // even if it reports errors.
        if (!suppressErrorHandling) {
            checkErrors(logMessageCollection, message);
        }
    }

    protected void checkErrors(LogMessageCollection logMessageCollection, String message) throws DirectoryOperationException {
        // An empty or null result means nothing worth failing on was found, and the method returns
        // normally.
        List<String> messageLog = LogMessageCollectionUtils.collectErrorOrTerminationMessages(logMessageCollection);
        if (CollectionUtils.isNotEmpty(messageLog)) {
            // A null, empty or whitespace-only message falls back to this generic text.
            String errorMessage = StringUtils.isNotBlank(message) ? message : "Error occurred while requesting Directory WS";
            // The exception carries the full collection as well as the extracted lines, so callers
            // can inspect every message.
            throw new DirectoryOperationException(errorMessage, messageLog, logMessageCollection);
        }
    }

}
