/*
 * Translates between TrackedObjectType values and string type ids through two static lookup maps,
 * and turns an XML query result into a SwcMappingObjectDto. buildSwcMappingObjectDtoFromDocument
 * selects the first queryResult/matrix element with selectElem and reads each row into an
 * id-to-linked-ids map and an id-to-name map. It then passes the linked-ids map to
 * expandRecursiveElementsAndBuildNewMap, so that each id lists every id reachable from it. The
 * lookup maps are filled once in the static initializer and are only read afterwards.
 */
package com.garravan.irt.pro.util;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.simplequery.dto.SwcMappingObjectDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.jaxen.dom4j.Dom4jXPath;

@Slf4j
public class SimpleQueryRequestUtils {

    /**
     * Forward and reverse maps are filled together by addMapEntry; where two types share one id,
     * the reverse map keeps the later type.
     */
    private static Map<TrackedObjectType, String> objectTypeToXiTypeIdMap = new HashMap<>();
    private static Map<String, TrackedObjectType> xiTypeIdToObjectTypeMap = new HashMap<>();


    static {
        // Order matters for shared ids: COMPONENT and SYSTEM both map to Service, so
        // getObjectTypeByXiTypeId("Service") returns SYSTEM, and of DIR_FOLDER and FOLDER the
        // reverse entry for FOLDER is FOLDER.
        addMapEntry(TrackedObjectType.PARTY, "Party");
        addMapEntry(TrackedObjectType.COMPONENT, "Service");
        addMapEntry(TrackedObjectType.SYSTEM, "Service");
        addMapEntry(TrackedObjectType.CHANNEL, "Channel");
        addMapEntry(TrackedObjectType.ICO, "AllInOne");
        addMapEntry(TrackedObjectType.RECEIVER_DETERMINATION, "RoutingRelation");
        addMapEntry(TrackedObjectType.INTERFACE_DETERMINATION, "MappingRelation");
        addMapEntry(TrackedObjectType.SENDER_AGREEMENT, "InboundBinding");
        addMapEntry(TrackedObjectType.RECEIVER_AGREEMENT, "OutboundBinding");
        addMapEntry(TrackedObjectType.SCENARIO, "DirectoryView");
        addMapEntry(TrackedObjectType.PRO_IFLOW, "IFLOW");
        addMapEntry(TrackedObjectType.DIR_FOLDER, "FOLDER");

        addMapEntry(TrackedObjectType.CONTEXT_OBJECTS, "ifmcontobj");
        addMapEntry(TrackedObjectType.DATA_TYPE, "ifmtypedef");
        addMapEntry(TrackedObjectType.DATA_TYPE_ENCHANCEMENT, "ifmtypeenh");
        addMapEntry(TrackedObjectType.EXTERNAL_DEFINITION, "ifmextdef");
        addMapEntry(TrackedObjectType.EXTERNAL_MESSAGE, "ifmextmes");
        addMapEntry(TrackedObjectType.FOLDER, "FOLDER");
        addMapEntry(TrackedObjectType.FUNCTION_LIBRARY, "FUNC_LIB");
        addMapEntry(TrackedObjectType.FUNCTION_MODULE, "rfc");
        addMapEntry(TrackedObjectType.IDOC, "idoc");
        addMapEntry(TrackedObjectType.IMPORTED_ARCHIVE, "TRAFO_JAR");
        addMapEntry(TrackedObjectType.MAPPING_TEMPLATE, "MAP_TEMPLATE");
        addMapEntry(TrackedObjectType.MESSAGE_MAPPING, "XI_TRAFO");
        addMapEntry(TrackedObjectType.OPERATION, "ifmoper");

        addMapEntry(TrackedObjectType.ARCHIVE_PROGRAM, "MAP_ARCHIVE_PRG");
        addMapEntry(TrackedObjectType.OPERATION_MAPPING, "MAPPING");
        addMapEntry(TrackedObjectType.RFC_MESSAGE, "rfcmsg");
        addMapEntry(TrackedObjectType.SERVICE_INTERFACE, "ifmmessif");
        addMapEntry(TrackedObjectType.MESSAGE_TYPE, "ifmmessage");


    }

    /**
     * Returns null for a type without an entry; a null argument also gives null, as HashMap
     * accepts null keys.
     */
    public static String getXiTypeIdByObjectType(TrackedObjectType objectType) {
        return objectTypeToXiTypeIdMap.get(objectType);
    }

    /**
     * Exact, case-sensitive lookup; an unknown id gives null.
     */
    public static TrackedObjectType getObjectTypeByXiTypeId(String xiTypeId) {
        return xiTypeIdToObjectTypeMap.get(xiTypeId);
    }

    private static void addMapEntry(TrackedObjectType objectType, String xiTypeId) {
        objectTypeToXiTypeIdMap.put(objectType, xiTypeId);
        xiTypeIdToObjectTypeMap.put(xiTypeId, objectType);
    }

    public static List<Element> selectElem(Document document, String xPathString) {
        return selectElem(document.getRootElement(), xPathString);
    }

    public static List<Element> selectElem(Element element, String xPathString) {
        List<Element> elements = new ArrayList<>();
        try {
            // Any failure, including an XPath string that does not compile, is logged and rethrown
            // unchecked, so callers never handle a checked jaxen exception.
            Dom4jXPath xPath = new Dom4jXPath(xPathString);
            List result = xPath.selectNodes(element);
            // Attribute, text and other non-element nodes matched by the expression are dropped,
            // so a path ending in an attribute step yields an empty list.
            for (Object item : result) {
                if (item instanceof Element) {
                    elements.add((Element) item);
                }
            }
            return elements;
        } catch (Exception ex) {
            String errorMsg = String.format("Error while parsing xml document: %s", ex.getMessage());
            log.error(errorMsg, ex);
            throw new RuntimeException(errorMsg, ex);
        }
    }

    public static SwcMappingObjectDto buildSwcMappingObjectDtoFromDocument(Document resultDocument) {
        // Only the first matrix element is read; any later ones are ignored.
        List<Element> elements = selectElem(resultDocument, "/queryResult/matrix");
        if (elements.isEmpty()) {
            throw new RuntimeException("Response was obtained, but 'matrix' element didn't found.");
        }
        List<Element> rows = new ArrayList<>();
        // Each child element of the matrix is one row; that row's own child elements are the cells
        // read by buildSwcIdsMappingFromRows.
        for (Object element : elements.get(0).elements()) {
            if (element instanceof Element) {
                rows.add((Element) element);
            }
        }

        Map<String, LinkedHashSet<String>> swcIdsMapping = new LinkedHashMap<>();
        Map<String, String> swcIdToSwcNameMap = new HashMap<>();
        buildSwcIdsMappingFromRows(swcIdsMapping, swcIdToSwcNameMap, rows);

        // Only ids with at least one linked id become keys here, while the name map also holds ids
        // that have a name but no link.
        Map<String, LinkedHashSet<String>> expandedSwcIdsMap = expandRecursiveElementsAndBuildNewMap(swcIdsMapping);

        return new SwcMappingObjectDto(
                swcIdToSwcNameMap,
                expandedSwcIdsMap
        );
    }

    private static void buildSwcIdsMappingFromRows(Map<String, LinkedHashSet<String>> swcMap, Map<String, String> swcIdToSwcNameMap, List<Element> rows) {
        for (Element row : rows) {
            List list = row.elements();

            String swcId = null;
            String swcName = null;
            String linkedSwcId = null;

            // Cells are read by position (0 is the id, 1 the name, 2 the linked id); later cells
            // are ignored, and a missing cell leaves its value null, which the emptiness checks
            // below reject.
            for (int i = 0; i < list.size(); i++) {
                Object cell = list.get(i);

                if (i == 0) {
                    swcId = ((Element) cell).getStringValue();
                } else if (i == 1) {
                    swcName = ((Element) cell).getStringValue();
                } else if (i == 2) {
                    linkedSwcId = ((Element) cell).getStringValue();
                }
            }

            // A link is stored only when both ids are non-empty and the linked id is not the fixed
            // all-zero string; the set drops repeats and keeps first-seen order, so rows A-B, A-C,
            // A-B give A -> B C.
            if (StringUtils.isNotEmpty(swcId) && StringUtils.isNotEmpty(linkedSwcId) && !linkedSwcId.equals("00000000000000000000000000000000")) {
                LinkedHashSet<String> values = swcMap.computeIfAbsent(swcId, k -> new LinkedHashSet<>());

                values.add(linkedSwcId);
            }

            // Recorded independently of the link check, so a row with a name but no link still
            // names its id; a later row for the same id overwrites the name.
            if (StringUtils.isNotEmpty(swcId) && StringUtils.isNotEmpty(swcName)) {
                swcIdToSwcNameMap.put(
                        swcId, swcName
                );
            }
        }
    }

    /*
    during this method conversion, for example, the following map
    0000 -> 1111 2222
    1111 -> 3333 4444 5555
    2222 -> 6666 7777
    3333 -> 8888 9999
    4444 -> abcd
    7777 -> 1234 5678
    will be converted into the below map:
    0000 -> 1111 2222 3333 4444 5555 6666 7777 8888 9999 abcd 1234 5678
    1111 -> 3333 4444 5555 8888 9999 abcd
    2222 -> 6666 7777 1234 5678
    3333 -> 8888 9999
    4444-> abcd
    7777 -> 1234 5678
     */
    public static Map<String, LinkedHashSet<String>> expandRecursiveElementsAndBuildNewMap(Map<String, LinkedHashSet<String>> initialSwcIdsMap) {
        // Keys keep the input map's order, and each value starts as a copy of the direct links, so
        // the input sets are never modified.
        Map<String, LinkedHashSet<String>> expandedSwcIdsMap = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashSet<String>> entry : initialSwcIdsMap.entrySet()) {
            String sourceSwcId = entry.getKey();
            LinkedHashSet<String> swcIds = entry.getValue();
            LinkedHashSet<String> expandedSwcIds = new LinkedHashSet<>(swcIds);
            expandedSwcIdsMap.put(sourceSwcId, expandedSwcIds);
            addSwcIdsRecursively(expandedSwcIds, sourceSwcId, swcIds, initialSwcIdsMap);
        }
        return expandedSwcIdsMap;
    }

    /**
     * Expands one level at a time: for each target it adds that target's children that are not yet
     * collected and not equal to sourceSwcId, then recurses only on those newly added children.
     * Each id is added at most once and only new ids are passed down, so cycles end; for A -> B
     * and B -> A, expanding A finds B's child A equal to the source, leaving A -> B.
     */
    private static void addSwcIdsRecursively(LinkedHashSet<String> expandedSwcIds, String sourceSwcId, LinkedHashSet<String> targetSwcIds, Map<String, LinkedHashSet<String>> initialSwcIdsMap) {
        Map<String, LinkedHashSet<String>> targetSwcIdToFilteredChildSwcIds = new LinkedHashMap<>();
        for (String targetSwcId : targetSwcIds) {
            // An id with no entry of its own is a leaf and contributes nothing.
            LinkedHashSet<String> childSwcIds = initialSwcIdsMap.getOrDefault(targetSwcId, new LinkedHashSet<>());
            LinkedHashSet<String> filteredChildSwcIds = new LinkedHashSet<>();
            for (String childSwcId : childSwcIds) {
                if (!expandedSwcIds.contains(childSwcId) && !sourceSwcId.equals(childSwcId)) {
                    filteredChildSwcIds.add(childSwcId);
                }
            }
            // Added for each target before the next target is examined, so a child shared by two
            // targets is added and recursed into only once.
            expandedSwcIds.addAll(filteredChildSwcIds);
            targetSwcIdToFilteredChildSwcIds.put(targetSwcId, filteredChildSwcIds);
        }

        // Recursion starts only after the whole level is collected, which gives the level-by-level
        // order; a direct self-link in the input (A -> A) stays, because only children are
        // filtered against the source.
        for (LinkedHashSet<String> childSwcIds : targetSwcIdToFilteredChildSwcIds.values()) {
            addSwcIdsRecursively(expandedSwcIds, sourceSwcId, childSwcIds, initialSwcIdsMap);
        }
    }
}
