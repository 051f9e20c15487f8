/*
 * Pulls the main payload body and its Content-Type out of a multipart SOAP message text. Both
 * static methods find the payload's content id in the same way, then read the MIME part that
 * carries that id.
 */
package com.garravan.irt.common.model.supporttool;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PiAlertPayloadParser {

    public static String getPayload(String msg) {
        int index = StringUtils.indexOfIgnoreCase(msg, "</sap:Payload></sap:Manifest></SOAP:Body></SOAP:Envelope>");
        index = msg.lastIndexOf("<sap:Name>", index);
        int startIndex = msg.lastIndexOf("cid:", index);
        // The content id runs from just after the last "cid:" before the final <sap:Name> tag to
        // two characters before that tag.
        String payloadId = msg.substring(startIndex + 4, index - 2);
        index = msg.indexOf(payloadId, index);
        // The body starts at the first blank line after the id appears again past the envelope,
        // and it ends at the next "--SAP_" boundary.
        startIndex = msg.indexOf("\n\r\n", index);
        index = msg.indexOf("--SAP_", startIndex);
        return msg.substring(startIndex, index).trim();
    }

    public static String getContentType(String msg) {
        int index = StringUtils.indexOfIgnoreCase(msg, "</sap:Payload></sap:Manifest></SOAP:Body></SOAP:Envelope>");
        index = msg.lastIndexOf("<sap:Name>", index);
        int startIndex = msg.lastIndexOf("cid:", index);
        String payloadId = msg.substring(startIndex + 4, index - 2);
        index = msg.indexOf(payloadId, index);
        String contentTypeFieldName = "Content-Type:";
        // The header value runs from just past "Content-Type:" to the end of that line and is then
        // trimmed.
        startIndex = msg.indexOf("Content-Type:", index) + contentTypeFieldName.length();
        index = msg.indexOf("\n", startIndex);
        return msg.substring(startIndex, index).trim();
    }
}
