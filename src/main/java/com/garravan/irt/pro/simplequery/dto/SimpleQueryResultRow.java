/*
 * Holds one row of a simple query result and builds such a row from a dom4j reference element.
 * fromReference fills the type, object id, ordered key parts and SWC id and name; the other fields
 * are left for callers to set through the Lombok setters. getKeyPart reads the key parts by
 * position without throwing past the end.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.util.SimpleQueryRequestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.dom4j.Element;

/**
 * One object of a simple query result, or one object reference read from an object's XML: the
 * key parts of the object, its type, ids, SWC version and last change.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class SimpleQueryResultRow implements Serializable {

    private TrackedObjectType objectType;
    private String objectId;
    private String versionId;
    /**
     * Starts as an empty list rather than null, so fromReference and callers can append to it
     * directly; the order of the parts is the order of the elem children.
     */
    private List<String> keyParts = new ArrayList<>();
    private String swcId;
    private String swcName;
    private Date modifyDate;
    private String modifyUser;

    /**
     * Reads a {@code <ref><vc swcGuid=".." caption=".."/><key typeID=".." oid=".."><elem/>...</key></ref>}
     * element. The type stays null for a type id that is not tracked.
     */
    public static SimpleQueryResultRow fromReference(Element ref) {
        SimpleQueryResultRow row = new SimpleQueryResultRow();
        // A ref without a key child is not handled: key would be null and the attribute reads
        // below would fail.
        Element key = ref.element("key");
        row.setObjectType(SimpleQueryRequestUtils.getObjectTypeByXiTypeId(key.attributeValue("typeID")));
        row.setObjectId(key.attributeValue("oid"));
        // Each elem child adds one key part, in document order; getStringValue takes its whole
        // text content, including the text of any nested elements.
        for (Object elem : key.elements("elem")) {
            row.getKeyParts().add(((Element) elem).getStringValue());
        }
        Element vc = ref.element("vc");
        // The vc child is optional; without it the SWC id and name stay null.
        if (vc != null) {
            row.setSwcId(vc.attributeValue("swcGuid"));
            row.setSwcName(vc.attributeValue("caption"));
        }
        return row;
    }

    public String getKeyPart(int index) {
        // An index past the end gives null instead of an exception: with two key parts, index 1
        // returns the second part and index 2 returns null.
        return keyParts.size() > index ? keyParts.get(index) : null;
    }
}
