/*
 * Calls remote object-access session beans on an agent's server to resolve an object's key, read
 * it, open it for edit and write it back. Each public method opens a naming context for the agent.
 * It then runs the inherited session setup for the directory or the repository, picks that
 * registry's bean according to the registry type, makes one remote call, and closes the context in
 * a finally block. Any failure is rethrown as RemoteEjbAccessException with the agent's system id
 * and the root cause. For edit and update, the nested information is also serialized as JSON. No
 * state is kept between calls, so every call repeats the lookup and the bean creation.
 */
package com.garravan.irt.pro.ejbclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.exception.RemoteEjbAccessException;
import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.bom.text.LanguageSettings;
import com.sap.aii.ib.core.login.LoginServiceException;
import com.sap.aii.ib.core.login.UserAuthenticationException;
import com.sap.aii.ib.core.oa.ObjectAccessException;
import com.sap.aii.ib.core.oa.WarnMessageOptionNonInteractive;
import com.sap.aii.ib.core.oa.XiObjectRetValContainer;
import com.sap.aii.ib.sbeans.oa.ObjectAccessHome;
import com.sap.aii.ib.sbeans.oa.ObjectAccessRemote;
import com.sap.guid.GUID;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class ObjectAccessBeanClient extends AbstractEjbClient {

    /**
     * Resolves an object id string of a tracked type to its key, using the registry that the type
     * reports. Any failure, including a type with no mapped type id, surfaces as
     * RemoteEjbAccessException.
     */
    public XiKey getXiKey(String objectId, TrackedObjectType objectType, Agent agent) {
        log.debug("getXiKey(String objectId, TrackedObjectType objectType, Agent agent): {}, {}, {}", objectId, objectType, agent);
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(agent);
            ObjectAccessRemote objectAccessRemote = getObjectAccessRemote(objectType.registryType(), initialContext);
            // An id that contains a hyphen is parsed in the dashed GUID form; any other id is
            // parsed as plain hex. So both the dashed form and an unbroken hex string are
            // accepted.
            GUID objectIdGuid = objectId.contains("-") ? GUID.parseGUID(objectId) : GUID.parseHexGUID(objectId);
            return objectAccessRemote.getXiKey(objectIdGuid, getXiTypeIdByObjectType(objectType));
        } catch (Exception ex) {
            throw new RemoteEjbAccessException(
                String.format(
                    "Error occurred while fetching XiKey for object %s from agent %s: %s",
                    objectId,
                    agent.getSystemId(),
                    ExceptionUtils.getRootCause(ex)
                ),
                ex
            );
        } finally {
            // If getInitialContext threw, the context is still null here and closing is skipped.
            closeInitialContext(initialContext);
        }
    }

    /**
     * Reads the referenced object from the chosen registry and requests its texts in the master
     * language.
     */
    public XiObjectRetValContainer read(XiReference objectReference, RegistryType registryType, Agent agent) {
        log.debug("read(XiReference objectReference, RegistryType registryType, Agent agent): ..., {}, {}", registryType, agent);
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(agent);
            ObjectAccessRemote objectAccessRemote = getObjectAccessRemote(registryType, initialContext);
            return objectAccessRemote.read(objectReference, LanguageSettings.MASTER_LANGUAGE);
        } catch (Exception ex) {
            throw new RemoteEjbAccessException(String.format("Error occurred while reading object from agent %s: %s", agent.getSystemId(),
                    ExceptionUtils.getRootCause(ex)), ex);
        } finally {
            closeInitialContext(initialContext);
        }
    }

    /**
     * Opens the referenced object for editing, passing a newly created non-interactive warning
     * option on every call.
     */
    public XiObjectRetValContainer edit(XiReference objectReference, RegistryType registryType, Agent agent) {
        log.debug("edit(XiReference objectReference, RegistryType registryType, Agent agent): ..., {}, {}", registryType, agent);
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(agent);
            ObjectAccessRemote objectAccessRemote = getObjectAccessRemote(registryType, initialContext);
            return objectAccessRemote.edit(objectReference, new WarnMessageOptionNonInteractive());
        } catch (Exception ex) {
            // Holds JSON only when the exception itself is an ObjectAccessException. Otherwise the
            // message ends with an empty nested-information section.
            String nestedInformation = extractNestedInformation(ex);
            throw new RemoteEjbAccessException(
                    String.format(
                            "Error occurred while opening object for edit on agent %s: %s. Nested information:\n%s",
                            agent.getSystemId(),
                            ExceptionUtils.getRootCauseMessage(ex),
                            nestedInformation
                    ),
                    ex
            );
        } finally {
            closeInitialContext(initialContext);
        }
    }

    /**
     * Sends the changed object to the registry under the given change list id and returns the
     * server's result container.
     */
    public XiObjectRetValContainer update(XiObject xiObject, GUID changelistId, RegistryType registryType, Agent agent) {
        log.debug("update(XiObject xiObject, GUID changelistId, RegistryType registryType, Agent agent): ..., {}, {}, {}", changelistId, registryType, agent);
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(agent);
            ObjectAccessRemote objectAccessRemote = getObjectAccessRemote(registryType, initialContext);
            return objectAccessRemote.update(xiObject, changelistId, new WarnMessageOptionNonInteractive());
        } catch (Exception ex) {
            // Follows the same error path as edit, including the message wording.
            String nestedInformation = extractNestedInformation(ex);
            throw new RemoteEjbAccessException(
                String.format(
                    "Error occurred while opening object for edit on agent %s: %s. Nested information:\n%s",
                    agent.getSystemId(),
                    ExceptionUtils.getRootCauseMessage(ex),
                    nestedInformation
                ),
                ex
            );
        } finally {
            closeInitialContext(initialContext);
        }
    }

    /**
     * Serializes the nested information of an ObjectAccessException with a fresh Jackson mapper.
     * Only the top-level exception is checked, so an ObjectAccessException that is only a cause
     * yields "". A serialization failure is logged and also yields "", and the caller still throws
     * with the original exception.
     */
    private String extractNestedInformation(Exception ex) {
        String nestedInformation = "";
        if (ex instanceof ObjectAccessException) {
            try {
                nestedInformation = new ObjectMapper().writeValueAsString(((ObjectAccessException) ex).getNestedInformation());
            } catch (Exception innerEx) {
                log.warn("Couldn't parse nested exception information for exception {}: ", ExceptionUtils.getRootCauseMessage(ex), innerEx);
            }
        }
        return nestedInformation;
    }

    /**
     * The session setup for the chosen registry runs on the same context before the bean lookup. A
     * registry type other than the two handled throws IllegalArgumentException, and a null type
     * fails at the switch with NullPointerException.
     */
    private ObjectAccessRemote getObjectAccessRemote(RegistryType registryType, InitialContext initialContext) throws NamingException, RemoteException, CreateException, LoginServiceException, UserAuthenticationException {
        ObjectAccessRemote objectAccessRemote;
        switch (registryType) {
            case INTEGRATION_DIRECTORY:
                getSessionForIntegrationDirectoryEjbInterfaces(initialContext);
                objectAccessRemote = getDirectoryObjectAccessRemote(initialContext);
                break;
            case REPOSITORY:
                getSessionForEnterpriseServiceRepositoryEjbInterfaces(initialContext);
                objectAccessRemote = getRepositoryObjectAccessRemote(initialContext);
                break;
            default:
                throw new IllegalArgumentException("Unexpected registry: " + registryType);
        }
        return objectAccessRemote;
    }

    /**
     * Close failures are logged at debug and swallowed, so they never replace the result or the
     * exception of the calling method.
     */
    private void closeInitialContext(InitialContext initialContext) {
        if (initialContext != null) {
            try {
                initialContext.close();
            } catch (NamingException ex) {
                log.debug("Couldn't close initial context.", ex);
            }
        }
    }

    /**
     * Looks up the directory bean home by its JNDI name and creates a new remote instance on each
     * call. The repository variant below differs only in the name.
     */
    private ObjectAccessRemote getDirectoryObjectAccessRemote(InitialContext initialContext) throws NamingException, RemoteException, CreateException {
        ObjectAccessHome objectAccessHome = (ObjectAccessHome) initialContext.lookup("sap.com/com.sap.xi.directory/ObjectAccessBean");
        return objectAccessHome.create();
    }

    private ObjectAccessRemote getRepositoryObjectAccessRemote(InitialContext initialContext) throws NamingException, RemoteException, CreateException {
        ObjectAccessHome objectAccessHome = (ObjectAccessHome) initialContext.lookup("sap.com/com.sap.xi.repository/ObjectAccessBean");
        return objectAccessHome.create();
    }

    /**
     * Maps tracked object types onto registry type ids. DIR_FOLDER and FOLDER both map to FOLDER.
     * Any constant not listed falls through to the exception, and a null type fails at the switch
     * with NullPointerException.
     */
    private static XiTypeId getXiTypeIdByObjectType(TrackedObjectType trackedObjectType) {
        switch (trackedObjectType) {
            case RECEIVER_DETERMINATION:
                return XiTypeId.ROUTING_RELATION;
            case INTERFACE_DETERMINATION:
                return XiTypeId.MAPPING_RELATION;
            case SENDER_AGREEMENT:
                return XiTypeId.INBOUND_BINDING;
            case RECEIVER_AGREEMENT:
                return XiTypeId.OUTBOUND_BINDING;
            case ICO:
                return XiTypeId.ALL_IN_ONE;
            case SCENARIO:
                return XiTypeId.DIRECTORY_VIEW;
            case PARTY:
                return XiTypeId.PARTY;
            case SYSTEM:
                return XiTypeId.BUSINESS_SYSTEM_EXT_TYPE;
            case COMPONENT:
                return XiTypeId.SERVICE;
            case CHANNEL:
                return XiTypeId.CHANNEL;
            case PRO_IFLOW:
                return XiTypeId.IFLOW;
            case DIR_FOLDER:
                return XiTypeId.FOLDER;
            case CONTEXT_OBJECTS:
                return XiTypeId.CONTEXT_OBJECT;
            case DATA_TYPE:
                return XiTypeId.DATA_TYPE;
            case DATA_TYPE_ENCHANCEMENT:
                return XiTypeId.DT_ENHANCEMENT;
            case EXTERNAL_DEFINITION:
                return XiTypeId.EXTERNAL_DEFINITION;
            case EXTERNAL_MESSAGE:
                return XiTypeId.EXTERNAL_MESSAGE;
            case FOLDER:
                return XiTypeId.FOLDER;
            case FUNCTION_LIBRARY:
                return XiTypeId.FUNCTION_LIBRARY;
            case FUNCTION_MODULE:
                return XiTypeId.CLASSIC_FUNCTION;
            case IDOC:
                return XiTypeId.CLASSIC_IDOC;
            case IMPORTED_ARCHIVE:
                return XiTypeId.TRANSFORMATION_JAR;
            case ARCHIVE_PROGRAM:
                return XiTypeId.ARCHIVE_PROGRAM;
            case MAPPING_TEMPLATE:
                return XiTypeId.MAPPING_TEMPLATE;
            case MESSAGE_MAPPING:
                return XiTypeId.XI_TRANSFORMATION;
            case OPERATION:
                return XiTypeId.OPERATION;
            case OPERATION_MAPPING:
                return XiTypeId.MAPPING;
            case RFC_MESSAGE:
                return XiTypeId.CLASSIC_FUNCTION_MSG;
            case SERVICE_INTERFACE:
                return XiTypeId.SERVICE_INTERFACE;
            case MESSAGE_TYPE:
                return XiTypeId.MESSAGE_TYPE;
        }
        throw new IllegalArgumentException("Getting xi type is available only for Directory and Repository objects");
    }
}
