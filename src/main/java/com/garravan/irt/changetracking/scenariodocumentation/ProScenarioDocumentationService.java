/*
 * Builds a Word document for one stored tracked object and for every object reached from it
 * through child links, then hands it to ScenarioDocumentationDocxUtils for the result. The main
 * object gets a heading, a properties table and its settings. collectUsedObjects then walks the
 * links level by level, and the objects it finds are listed in one summary table followed by a
 * section each. Settings come only from Integration Directory objects whose stored payload parses
 * as XML; collectSettings flattens its text leaves into a path-to-value map.
 */
package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.stereotype.Service;

/**
 * Word documentation of a PI/PO scenario (integrated configuration, configuration scenario, ...)
 * built from the stored tracked objects: the scenario and every object it uses (linked child
 * objects, followed down the links), each with its general data; the settings of Integration
 * Directory objects (channels, agreements, ...) are listed from their stored XML.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProScenarioDocumentationService {

    /**
     * Longest setting value written to the document.
     */
    private static final int MAX_VALUE_LENGTH = 1000;

    /**
     * Both DAOs are injected through the constructor that Lombok generates for final fields.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The document is built in memory in a fixed order: the main section, then the summary table,
     * then one section per used object in the same breadth-first order as the table.
     */
    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(TrackedObject trackedObject, Agent agent) throws IOException {
        log.debug("#buildScenarioDocumentation(TrackedObject trackedObject, Agent agent): {}, {}", trackedObject, agent);
        XWPFDocument document = new XWPFDocument();
        ScenarioDocumentationDocxUtils.addHeading(document, trackedObject.getObjectType().getTitle() + " " + trackedObject.getDisplayedName(), 18);
        ScenarioDocumentationDocxUtils.addPropertiesTable(document, ScenarioDocumentationDocxUtils.describeTrackedObject(trackedObject, agent));
        addSettings(document, trackedObject);

        List<TrackedObject> usedObjects = collectUsedObjects(trackedObject);
        if (!usedObjects.isEmpty()) {
            ScenarioDocumentationDocxUtils.addHeading(document, "Used objects", 16);
            List<List<String>> rows = new ArrayList<>();
            // A null name, software component or date becomes an empty string, because List.of
            // throws on null elements.
            usedObjects.forEach(usedObject -> rows.add(List.of(usedObject.getObjectType().getTitle(), StringUtils.defaultString(usedObject.getDisplayedName()),
                StringUtils.defaultString(usedObject.getSwcName()), StringUtils.defaultString(ScenarioDocumentationDocxUtils.formatDate(usedObject.getLastChangeDate())))));
            ScenarioDocumentationDocxUtils.addTable(document, List.of("Type", "Name", "Software component", "Last change"), rows);
            for (TrackedObject usedObject : usedObjects) {
                ScenarioDocumentationDocxUtils.addHeading(document, usedObject.getObjectType().getTitle() + " " + usedObject.getDisplayedName(), 14);
                // Used objects are described with a null agent, unlike the main object.
                ScenarioDocumentationDocxUtils.addPropertiesTable(document, ScenarioDocumentationDocxUtils.describeTrackedObject(usedObject, null));
                addSettings(document, usedObject);
            }
        }
        return ScenarioDocumentationDocxUtils.toResult(document, trackedObject.getDisplayedName());
    }

    /**
     * Latest not deleted objects linked below the scenario, breadth first, each once.
     */
    private List<TrackedObject> collectUsedObjects(TrackedObject scenario) {
        // LinkedHashMap keeps the order in which objects were found, so objects from closer levels
        // come first.
        Map<String, TrackedObject> idToObject = new LinkedHashMap<>();
        // The set is seeded with the main object's id, so a link back to it neither lists it nor
        // restarts the walk. Each id is queued only once, so cycles end.
        Set<String> processedIds = new LinkedHashSet<>(Collections.singleton(scenario.getId()));
        List<String> parentIds = List.of(scenario.getId());
        while (!parentIds.isEmpty()) {
            List<String> nextParentIds = new ArrayList<>();
            // One DAO call is made per level, passing all ids of that level.
            for (TrackedObject child : trackedObjectDao.getLatestNotDeletedChildObjectsByIdsAndObjectTypes(parentIds, null, false)) {
                if (processedIds.add(child.getId())) {
                    idToObject.put(child.getId(), child);
                    nextParentIds.add(child.getId());
                }
            }
            // The loop stops at a level that yields no new id.
            parentIds = nextParentIds;
        }
        return new ArrayList<>(idToObject.values());
    }

    /**
     * Settings of an Integration Directory object: every element of its XML with a text value,
     * by element path. Repository objects (mappings, interfaces...) are documented by their data
     * only.
     */
    private void addSettings(XWPFDocument document, TrackedObject trackedObject) {
        // Other registry types and objects without a payload id get no settings section.
        if (trackedObject.getRegistryType() != RegistryType.INTEGRATION_DIRECTORY || trackedObject.getPayloadId() == null) {
            return;
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), false);
        byte[] payload = payloadEntry == null ? null : payloadEntry.getDecompressedPayload();
        if (payload == null || payload.length == 0) {
            return;
        }
        Document xml;
        try {
            // The payload is decoded as UTF-8 before parsing.
            xml = DocumentHelper.parseText(new String(payload, StandardCharsets.UTF_8));
        } catch (DocumentException ex) {
            // A parse failure only skips this object's settings; the rest of the document is still
            // built.
            log.warn("Content of {} couldn't be parsed, its settings are not documented: {}", trackedObject.getName(), ex.getMessage());
            return;
        }
        Map<String, String> settings = new LinkedHashMap<>();
        collectSettings(xml.getRootElement(), "", settings);
        // The Settings label and table are added only when at least one leaf has text.
        if (!settings.isEmpty()) {
            ScenarioDocumentationDocxUtils.addText(document, "Settings");
            ScenarioDocumentationDocxUtils.addPropertiesTable(document, settings);
        }
    }

    private static void collectSettings(Element element, String parentPath, Map<String, String> settings) {
        // The path joins element names from the root; for example, root channel with child adapter
        // gives channel/adapter.
        String path = parentPath.isEmpty() ? element.getName() : parentPath + "/" + element.getName();
        List<Element> children = element.elements();
        // Only leaves are recorded; the text of elements that have children is ignored, and
        // attributes are never read.
        if (children.isEmpty()) {
            // Empty or whitespace-only text yields null, and the leaf is skipped.
            String value = StringUtils.trimToNull(element.getText());
            if (value != null) {
                String key = path;
                // Repeated paths get a suffix: two param leaves under channel/adapter are stored
                // as channel/adapter/param and channel/adapter/param (2), and a third as
                // channel/adapter/param (3).
                for (int index = 2; settings.containsKey(key); index++) {
                    key = path + " (" + index + ")";
                }
                // abbreviate cuts longer values to MAX_VALUE_LENGTH characters, ending in an
                // ellipsis.
                settings.put(key, StringUtils.abbreviate(value, MAX_VALUE_LENGTH));
            }
            return;
        }
        // Children are visited in document order, which the LinkedHashMap carries into the table.
        children.forEach(child -> collectSettings(child, path, settings));
    }
}
