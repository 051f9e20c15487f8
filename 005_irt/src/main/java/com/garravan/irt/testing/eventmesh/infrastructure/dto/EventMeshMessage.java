/*
 * Carries one Event Mesh message in a transport-neutral form, built from a live JMS message by
 * fromJmsMessage or from raw bytes plus a header map by fromBytesAndHeaders. Both factories fill
 * the same fields through the Lombok all-args constructor. These fields are the IDs, the dates
 * with zero treated as absent, the destination name and topic flag, the body as text and as bytes,
 * each property with a non-null name as a header record, and a file type detected from the bytes.
 * The Jackson annotations shape its JSON form, where dates use a millisecond pattern and the raw
 * bytes are left out.
 */
package com.garravan.irt.testing.eventmesh.infrastructure.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.pro.integration.recording.ws.RecordingRequest;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Queue;
import jakarta.jms.Topic;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class EventMeshMessage {

    private String messageId;
    private String jmsCorrelationId;
    private String sapMplCorrelationId;
    private String messageProcessingLogId;

    /**
     * Written as text with millisecond precision and no zone in the pattern, so Jackson's
     * configured default time zone decides how the instant is rendered and parsed.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    private Date timestamp;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    private Date expiration;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    private Date deliveryTime;

    private boolean topic;
    private String destinationName;
    private String stringBody;
    private String agentId;
    private String organizationId;

    /**
     * Left out of JSON and toString, so the processor's debug log of the message prints stringBody
     * but never the byte array.
     */
    @JsonIgnore
    @ToString.Exclude
    private byte[] byteBody;
    private List<EventMeshHeaders> headers;
    private RecordingRequest recordingRequest;
    private FileType fileType;
    private String type;

    /**
     * Leaves both SAP IDs, agentId, headers, recordingRequest, fileType and type null; neither
     * factory uses this constructor.
     */
    public EventMeshMessage(
        String messageId,
        String jmsCorrelationId,
        Date timestamp,
        Date expiration,
        Date deliveryTime,
        boolean topic,
        String destinationName,
        String stringBody,
        String organizationId,
        byte[] byteBody) {
        this.messageId = messageId;
        this.jmsCorrelationId = jmsCorrelationId;
        this.timestamp = timestamp;
        this.expiration = expiration;
        this.deliveryTime = deliveryTime;
        this.topic = topic;
        this.destinationName = destinationName;
        this.stringBody = stringBody;
        this.organizationId = organizationId;
        this.byteBody = byteBody;
    }

    /**
     * Reads IDs, two SAP string properties, dates, destination, body and all properties from a
     * live JMS message; a JMSException from any getter propagates, and type and recordingRequest
     * stay null.
     */
    public static EventMeshMessage fromJmsMessage(Message message, String agentId, String organizationId) throws JMSException {
        // These JMS getters return primitive longs, so the long overload of longToDate is chosen;
        // JMS uses 0 for an unset expiration, and any 0 here becomes null.
        Date timestamp = longToDate(message.getJMSTimestamp());
        Date expiration = longToDate(message.getJMSExpiration());
        Date deliveryTime = longToDate(message.getJMSDeliveryTime());

        Destination dest = message.getJMSDestination();
        boolean isTopic = (dest instanceof Topic);
        String destinationName = null;

        // Only Queue and Topic destinations give a name; any other destination, or none, leaves
        // the name null and isTopic false.
        if (dest instanceof Queue q) destinationName = q.getQueueName();
        else if (dest instanceof Topic t) destinationName = t.getTopicName();

        String messageId = message.getJMSMessageID();
        String jmsCorrelationID = message.getJMSCorrelationID();
        String sapMplCorrelationId = message.getStringProperty("SAP_MplCorrelationId");
        String messageProcessingLogId = message.getStringProperty("SAP_MessageProcessingLogID");

        String stringBody = readBodyAsString(message);

        // byteBody is re-encoded from the text as UTF-8 rather than taken from the original
        // payload, and it is null for an empty or null body.
        byte[] byteBody = stringBody == null || stringBody.isEmpty() ?
            null
            : stringBody.getBytes(StandardCharsets.UTF_8);

        // Properties pass through a HashMap first, so header order follows hash order rather than
        // the message's property order, and entries with a null name are skipped below.
        Map<String, Object> headersMap = new HashMap<>();
        var propertyNames = message.getPropertyNames();
        while (propertyNames.hasMoreElements()) {
            String propertyName = (String) propertyNames.nextElement();
            Object value = message.getObjectProperty(propertyName);
            headersMap.put(propertyName, value);
        }
        List<EventMeshHeaders> eventMeshHeaders = new LinkedList<>();
        for (Map.Entry<String, Object> entry : headersMap.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            eventMeshHeaders.add(new EventMeshHeaders(entry.getKey(), entry.getValue()));
        }
        // Detection runs on the re-encoded bytes, which may be null.
        FileType fileType = DocumentHelper.identifyFileType(byteBody);

        return new EventMeshMessage(
            messageId,
            jmsCorrelationID,
            sapMplCorrelationId,
            messageProcessingLogId,
            timestamp,
            expiration,
            deliveryTime,
            isTopic,
            destinationName,
            stringBody,
            agentId,
            organizationId,
            byteBody,
            eventMeshHeaders,
            null,
            fileType,
            null
        );
    }

    /**
     * Builds the same shape from a header map keyed by JMS-style names; the map must not be null
     * because every lookup dereferences it. Unlike fromJmsMessage, it keeps the given array as
     * byteBody, so an empty array stays empty while stringBody becomes null. It also reads type
     * from the Type header.
     */
    public static EventMeshMessage fromBytesAndHeaders(byte[] message, Map<String, Object> headersMap) {
        String messageId = getStringHeader(headersMap, "JMSMessageID");
        String jmsCorrelationID = getStringHeader(headersMap, "JMSCorrelationID");
        String sapMplCorrelationId = getStringHeader(headersMap, "SAP_MplCorrelationId");
        String messageProcessingLogId = getStringHeader(headersMap, "SAP_MessageProcessingLogID");

        // getLongHeader returns a boxed Long, which selects the Long overload, so both a missing
        // header and 0 give null.
        Date timestamp = longToDate(getLongHeader(headersMap, "JMSTimestamp"));
        Date expiration = longToDate(getLongHeader(headersMap, "JMSExpiration"));
        Date deliveryTime = longToDate(getLongHeader(headersMap, "JMSDeliveryTime"));
        String type = getStringHeader(headersMap, "Type");

        boolean isTopic = false;
        String destinationName = null;
        // The name is the header object's toString, and the topic flag is a case-insensitive text
        // test: "Topic/orders" sets it, while "queue/orders" does not.
        Object destinationObj = headersMap.get("JMSDestination");
        if (destinationObj != null) {
            destinationName = destinationObj.toString();
            if (destinationName.toLowerCase().contains("topic")) {
                isTopic = true;
            }
        }

        String stringBody = (message != null && message.length > 0)
            ? new String(message, StandardCharsets.UTF_8)
            : null;

        String organizationId = getStringHeader(headersMap, "organizationId");

        List<EventMeshHeaders> eventMeshHeaders = new LinkedList<>();
        for (Map.Entry<String, Object> entry : headersMap.entrySet()) {
            if (Objects.isNull(entry.getKey())) {
                continue;
            }
            EventMeshHeaders eventMeshHeadersToAdd = new EventMeshHeaders(entry.getKey(), entry.getValue());
            eventMeshHeaders.add(eventMeshHeadersToAdd);
        }

        FileType fileType = DocumentHelper.identifyFileType(message);

        String agentId = getStringHeader(headersMap, "agentId");

        return new EventMeshMessage(
            messageId,
            jmsCorrelationID,
            sapMplCorrelationId,
            messageProcessingLogId,
            timestamp,
            expiration,
            deliveryTime,
            isTopic,
            destinationName,
            stringBody,
            agentId,
            organizationId,
            message,
            eventMeshHeaders,
            null,
            fileType,
            type
        );
    }

    private static Date longToDate(Long millis) {
        if (millis == null || millis == 0) return null;
        return new Date(millis);
    }

    private static String getStringHeader(Map<String, Object> headers, String key) {
        Object val = headers.get(key);
        return val != null ? val.toString() : null;
    }

    /**
     * Accepts a Number, where a Double 3.9 becomes 3 by truncation, or text that parses as a long,
     * where "1700" gives 1700. Unparseable text such as "abc" or a missing key gives null instead
     * of throwing.
     */
    private static Long getLongHeader(Map<String, Object> headers, String key) {
        Object val = headers.get(key);
        if (val instanceof Number num) return num.longValue();
        try {
            return val != null ? Long.valueOf(val.toString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date longToDate(long millis) {
        return millis == 0 ? null : new Date(millis);
    }

    /**
     * Takes the first body type that fits, in this order. Text is returned as is, and a map is
     * returned through its toString. A serializable byte array is decoded as UTF-8, and any other
     * serializable object goes through toString. Anything else falls back to the message's own
     * toString.
     */
    private static String readBodyAsString(Message message) throws JMSException {
        if (message.isBodyAssignableTo(String.class)) {
            return message.getBody(String.class);
        } else if (message.isBodyAssignableTo(Map.class)) {
            Map<?, ?> map = message.getBody(Map.class);
            return map != null ? map.toString() : null;
        } else if (message.isBodyAssignableTo(Serializable.class)) {
            Serializable obj = message.getBody(Serializable.class);
            if (obj instanceof byte[] bytes) return new String(bytes, StandardCharsets.UTF_8);
            return obj != null ? obj.toString() : null;
        } else {
            return message.toString();
        }
    }

    /**
     * One property name with its value as read, kept as Object, so numeric and boolean properties
     * keep their types.
     */
    public record EventMeshHeaders(String name, Object value) {}
}
