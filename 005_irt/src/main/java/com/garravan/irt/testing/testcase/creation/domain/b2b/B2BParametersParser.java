/*
 * Turns a raw payload into B2BParameters by choosing a reader from the file type. EDIFACT and X12
 * payloads go through their parsers' key/value maps, while XML is read as an SAP IDoc whose
 * EDI_DC40 control record is walked node by node. Each branch sets the document standard text
 * itself and composes type and version in its own way. Unsupported input ends in an exception
 * rather than a partial result.
 */
package com.garravan.irt.testing.testcase.creation.domain.b2b;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.commons.parser.EDIFACTParser;
import com.garravan.commons.parser.X12Parser;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class B2BParametersParser {

    /**
     * Only EDIFACT, X12 and XML are handled; any other file type throws IllegalArgumentException,
     * and a null type fails in the switch itself.
     */
    public static B2BParameters extractB2BParametersFromPayload(byte[] payload, FileType fileType) {
        B2BParameters b2BParameters;
        switch (fileType) {
            case EDIFACT -> b2BParameters = extractB2BParametersFromEdifactPayload(payload);
            case X12 -> b2BParameters = extractB2BParametersFromX12Payload(payload);
            case XML -> b2BParameters = extractB2BParametersFromIdocPayload(payload);
            default -> throw new IllegalArgumentException("Unsupported file type: " + fileType);
        }
        return b2BParameters;
    }

    private static B2BParameters extractB2BParametersFromEdifactPayload(byte[] payload) {
        Map<String, String> parsedParameters = new EDIFACTParser().parse(payload);
        String ediStandard = "UN-EDIFACT";
        String controllingAgency = parsedParameters.get("EDIControllingAgency");
        String subsetIdentifier = StringUtils.defaultIfBlank(parsedParameters.get("EDISubsetIdentifier"), "");
        // Rejects any agency other than "UN" and any non-blank subset, so agency "UN" with subset
        // "EAN008" fails with "UN:EAN008" in the message.
        if (!"UN".equals(controllingAgency) || !subsetIdentifier.isBlank()) {
            throw new IllegalArgumentException("EDIFACT standard %s%s is not supported. Only UN/EDIFACT is supported at the moment"
                .formatted(controllingAgency, subsetIdentifier.isBlank() ? "" : ":" + subsetIdentifier));
        }
        // The version joins message form and version with a dot, so form "D" and version "96A"
        // become "D.96A".
        return new B2BParameters(
            parsedParameters.get("EDISender"),
            parsedParameters.get("EDISenderQualifier"),
            parsedParameters.get("EDIReceiver"),
            parsedParameters.get("EDIReceiverQualifier"),
            ediStandard,
            parsedParameters.get("EDIMessageType"),
            "%s.%s".formatted(
                parsedParameters.get("EDIMessageForm"),
                parsedParameters.get("EDIMessageVersion")
            )
        );
    }

    /**
     * X12 values are taken as parsed, with set ID as message type, under the fixed standard
     * "ASC-X12".
     */
    private static B2BParameters extractB2BParametersFromX12Payload(byte[] payload) {
        Map<String, String> parsedParameters = new X12Parser().parse(payload);
        String ediStandard = "ASC-X12";
        return new B2BParameters(
            parsedParameters.get("X12Sender"),
            parsedParameters.get("X12SenderQualifier"),
            parsedParameters.get("X12Receiver"),
            parsedParameters.get("X12ReceiverQualifier"),
            ediStandard,
            parsedParameters.get("X12SetID"),
            parsedParameters.get("X12Version")
        );
    }

    private static B2BParameters extractB2BParametersFromTradacomsPayload(byte[] payload) {
        return null;
    }

    /**
     * Reads the XML into a Jackson tree and descends from the root to IDOC, then to EDI_DC40. It
     * builds the type as MESTYP.IDOCTYP with DOCREL as the version, and always leaves both
     * qualifiers null.
     */
    private static B2BParameters extractB2BParametersFromIdocPayload(byte[] payload) {
        try {
            XmlMapper xmlMapper = new XmlMapper();
            JsonNode rootDocument = xmlMapper.readTree(payload);
            JsonNode idocElement = getChildFromNode(rootDocument, "IDOC");
            JsonNode ediDc40Element = getChildFromNode(idocElement, "EDI_DC40");
            return new B2BParameters(
                getChildTextValueFromNode(ediDc40Element, "SNDPRN"),
                null,
                getChildTextValueFromNode(ediDc40Element, "RCVPRN"),
                null,
                "SAP_IDoc",
                "%s.%s".formatted(
                    getChildTextValueFromNode(ediDc40Element, "MESTYP"),
                    getChildTextValueFromNode(ediDc40Element, "IDOCTYP")

                ),
                getChildTextValueFromNode(ediDc40Element, "DOCREL")
            );
        } catch (Exception ex) {
            // Any failure, including a missing element or unreadable XML, surfaces as
            // ApplicationException with the cause attached.
            throw new ApplicationException("Couldn't extract B2B parameters from IDOC payload", ex);
        }

    }

    /**
     * Throws IllegalStateException naming the element when the child is absent, which the IDoc
     * reader's catch then wraps.
     */
    private static JsonNode getChildFromNode(JsonNode element, String parameterName) {
        return element.optional(parameterName).orElseThrow(
            () -> new IllegalStateException("Invalid IDOC payload: %s element wasn't found".formatted(parameterName))
        );
    }

    /**
     * Jackson's textValue gives null for a node that is not textual, so such an element yields a
     * null field rather than an error.
     */
    private static String getChildTextValueFromNode(JsonNode element, String parameterName) {
        return getChildFromNode(element, parameterName).textValue();
    }

}
