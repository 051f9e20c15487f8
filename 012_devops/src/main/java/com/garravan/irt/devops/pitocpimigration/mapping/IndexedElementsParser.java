/*
 * Parses an XML schema and lists the distinct base names of D_ or C_ element declarations ending
 * in _1, each prefixed with its nearest enclosing element's name. The public method parses the
 * bytes through parseSchema, selects matches by XPath, strips the _1 suffix and asks
 * getParentElement for the closest ancestor named element.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jdom2.Document;
import org.jdom2.Element;

@Slf4j
public class IndexedElementsParser {

    /**
     * Group 1 keeps everything before the final underscore and digits, so C_C001_2 becomes C_C001.
     */
    private static final String COMPOSITE_OR_DATA_ELEMENT_WITH_INDEX = "([DC]_[DCS\\d]+)_\\d+";

    public static List<String> extractIndexedCompositeAndDataElements(byte[] schema) {
        Document schemaDocument = parseSchema(schema);

        return XmlJdom2Utils.getElementsByXPath(
                schemaDocument,
                "//*[local-name()='element'][(starts-with(@name, 'D_') or starts-with(@name, 'C_')) and ends-with(@name, '_1')]"
            )
            .stream()
            .map(indexedElement -> {
                // Dropping the last two characters removes the _1 that the XPath guarantees, so
                // D_3035_1 becomes D_3035.
                String indexedElementName = indexedElement.getAttribute("name").getValue();
                // We need only part before number 1
                indexedElementName = indexedElementName.substring(0, indexedElementName.length() - 2);

                // We need to find the parent element name to distinguish indexed elements with the same name from different composite elements
                String parentElementPrefix = getParentElement(indexedElement)
                    .map(parentElement -> {
                        String parentElementName = parentElement.getAttribute("name").getValue();

                        // An indexed parent name is reduced to its name without the index suffix
                        if (parentElementName.matches(COMPOSITE_OR_DATA_ELEMENT_WITH_INDEX)) {
                            parentElementName = parentElementName.replaceAll(COMPOSITE_OR_DATA_ELEMENT_WITH_INDEX, "$1");
                        }

                        // The pipe separates parent from child, giving keys such as C_C001|D_3035;
                        // an element with no element ancestor gets no prefix.
                        return parentElementName + "|";
                    })
                    .orElse("");

                return parentElementPrefix + indexedElementName;
            })
            .distinct()
            .toList();
    }

    private static Document parseSchema(byte[] schema) {
        try {
            return XmlJdom2Utils.getDocument(schema);
        } catch (Exception ex) {
            // Any parse failure is rethrown as ApplicationException with the cause attached.
            throw new ApplicationException("Couldn't parse schema definition", ex);
        }
    }

    private static Optional<Element> getParentElement(Element indexedElement) {
        Element parentElement = indexedElement.getParentElement();

        while (parentElement != null) {
            // getName returns the local name, so declarations under any namespace prefix match,
            // while wrappers such as complexType or sequence are climbed past.
            if (parentElement.getName().equals("element")) {
                return Optional.of(parentElement);
            }
            parentElement = parentElement.getParentElement();
        }

        return Optional.empty();
    }
}
