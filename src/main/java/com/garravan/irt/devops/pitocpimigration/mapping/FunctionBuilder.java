/*
 * Turns the child elements of a PI function model into a FunctionData with key, name, description,
 * body, execution type, argument names and a Groovy signature. process reads each child by element
 * name, fills in a missing name or key from the other, and builds the signature last, once all
 * arguments are known. Argument names come from addArgument and the key from firstText.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

/**
 * Builds a {@link FunctionData} with a Groovy signature from the children of a PI
 * "functionmodel" element. Single-value functions return String; "all values of context/queue"
 * functions get String[] arguments and an Output result parameter. Every function gets the
 * MappingContext as its last parameter.
 */
public class FunctionBuilder {

    /**
     * Execution types that select the all-values signature; any other value, including none, gives
     * a single-value function returning String.
     */
    private static final String ALL_VALUES_OF_CONTEXT = "1";
    private static final String ALL_VALUES_OF_QUEUE = "2";

    public FunctionData process(List<Element> functionModelChildren) {
        FunctionData functionData = new FunctionData();
        for (Element child : functionModelChildren) {
            // Element names are matched exactly, so both spellings of the execution type are
            // listed; when several children feed one field the last one wins, while argument names
            // accumulate in document order.
            switch (child.getName()) {
                case "key" -> functionData.setFunctionKey(firstText(child));
                case "name", "title" -> functionData.setFunctionName(child.getTextTrim());
                // Description and body keep their whitespace, while name and execution type are
                // trimmed.
                case "description" -> functionData.setFunctionDescription(child.getText());
                case "implementation", "body" -> functionData.setFunctionBody(child.getText());
                case "executiontype", "executionType", "returnType", "type" -> functionData.setFunctionReturnType(child.getTextTrim());
                case "signature", "arguments" -> child.getChildren().forEach(argument -> addArgument(functionData, argument));
                case "argument" -> addArgument(functionData, child);
                default -> {
                    // other metadata (author, timestamps...) is not needed for the script
                }
            }
        }
        // The name falls back to the key first, then the key to the possibly filled name, so one
        // of the two is enough; if both are missing they stay unset.
        if (StringUtils.isEmpty(functionData.getFunctionName())) {
            functionData.setFunctionName(functionData.getFunctionKey());
        }
        if (StringUtils.isEmpty(functionData.getFunctionKey())) {
            functionData.setFunctionKey(functionData.getFunctionName());
        }
        // A missing body becomes an empty string, so the body is never null after process.
        if (functionData.getFunctionBody() == null) {
            functionData.setFunctionBody("");
        }
        functionData.setFunctionSignature(buildSignature(functionData));
        return functionData;
    }

    private void addArgument(FunctionData functionData, Element argument) {
        // The name is taken from the name attribute, else the name child, else the element's own
        // text: name="a", a name child b and plain text c give a, b and c. An argument with none
        // of these is dropped.
        String argumentName = argument.getAttributeValue("name");
        if (StringUtils.isEmpty(argumentName) && argument.getChild("name") != null) {
            argumentName = argument.getChildTextTrim("name");
        }
        if (StringUtils.isEmpty(argumentName)) {
            argumentName = argument.getTextTrim();
        }
        if (StringUtils.isNotEmpty(argumentName)) {
            functionData.getArgumentNames().add(argumentName);
        }
    }

    private String buildSignature(FunctionData functionData) {
        boolean allValues = ALL_VALUES_OF_CONTEXT.equals(functionData.getFunctionReturnType())
            || ALL_VALUES_OF_QUEUE.equals(functionData.getFunctionReturnType());
        // Example: name concat, arguments a and b and execution type 1 give def void
        // concat(String[] a, String[] b, Output result, MappingContext context); with type 0 it is
        // def String concat(String a, String b, MappingContext context). Each trailing separator
        // is followed by the context parameter, so no comma dangles.
        StringBuilder signature = new StringBuilder(allValues ? "def void " : "def String ");
        signature.append(functionData.getFunctionName()).append("(");
        for (String argumentName : functionData.getArgumentNames()) {
            signature.append(allValues ? "String[] " : "String ").append(argumentName).append(", ");
        }
        if (allValues) {
            signature.append("Output result, ");
        }
        signature.append("MappingContext context)");
        return signature.toString();
    }

    /**
     * Follows first children down to a leaf and returns its trimmed text, so a key wrapped in
     * further elements is still found.
     */
    private String firstText(Element element) {
        if (element.getChildren().isEmpty()) {
            return element.getTextTrim();
        }
        return firstText(element.getChildren().getFirst());
    }
}
