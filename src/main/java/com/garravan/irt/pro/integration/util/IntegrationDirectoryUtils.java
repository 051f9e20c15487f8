/*
 * Extracts connection properties for directory calls and unmarshals communication channel XML
 * using one lazily built, shared JAXBContext. deserializeCommunicationChannel calls
 * getDirectoryJaxbContext. That method builds the context from the directory ObjectFactory on
 * first use and hands the same instance to every later caller.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.ObjectFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;

import javax.xml.transform.stream.StreamSource;

/**
 * Helpers for working with the Integration Directory of a PI/PO agent.
 */
public class IntegrationDirectoryUtils {

    /**
     * Volatile, so a thread that skips the lock sees the fully built context written by another
     * thread; it stays null until the first deserialization.
     */
    private static volatile JAXBContext directoryJaxbContext;

    /**
     * Connection properties (protocol, host, port, user and decrypted password) of the agent's
     * PI/PO system; the same values every other PI client uses.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
    }

    /**
     * Reads a communication channel from its XML form as returned by the directory API. The root
     * element is bound to CommunicationChannel whatever its name. Null or empty input gives null;
     * unreadable XML throws IllegalArgumentException.
     */
    public static CommunicationChannel deserializeCommunicationChannel(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return null;
        }
        try {
            // A new Unmarshaller is created per call, because Unmarshaller instances are not
            // thread-safe while the context is shared.
            return getDirectoryJaxbContext()
                .createUnmarshaller()
                .unmarshal(new StreamSource(new ByteArrayInputStream(payload)), CommunicationChannel.class)
                .getValue();
        } catch (JAXBException ex) {
            // The JAXB failure is kept as the cause, and its message is copied into the new one.
            throw new IllegalArgumentException("Couldn't deserialize communication channel: " + ex.getMessage(), ex);
        }
    }

    private static JAXBContext getDirectoryJaxbContext() throws JAXBException {
        // JAXBContext is thread-safe and costly to build, so one is shared.
        if (directoryJaxbContext == null) {
            synchronized (IntegrationDirectoryUtils.class) {
                // Checked again inside the lock, so two threads that both pass the first check
                // still build only one context.
                if (directoryJaxbContext == null) {
                    directoryJaxbContext = JAXBContext.newInstance(ObjectFactory.class);
                }
            }
        }
        return directoryJaxbContext;
    }
}
