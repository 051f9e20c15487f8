/*
 * Finds which required jars are absent by loading one probe class per jar, and builds an HTML
 * message about them. The message links each missing jar under the agent context URL and shows the
 * current loader.path property. checkMissingPiLibraries feeds the one-argument
 * createMessageWithDownloadLinks. The two-argument form also accepts a list computed elsewhere.
 */
package com.garravan.irt.common.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PiDependenciesChecker {

    /**
     * Keys are the jar names reported back, and values are the class names probed for each jar.
     * LinkedHashMap keeps insertion order, so results and links follow this order.
     */
    private static final Map<String, String> LIBRARIES_TO_CHECK = new LinkedHashMap<>() {{
        put("sap.com~tc~logging~java~impl.jar", "com.sap.tc.logging.Log");
        put("sap.com~tc~exception~impl.jar", "com.sap.exception.standard.SAPIllegalArgumentException");
        put("sap.com~tc~bl~guidgenerator~impl.jar", "com.sap.guid.IGUID");
        put("sap.com~tc~je~clientlib~impl.jar", "com.sap.engine.services.jndi.InitialContextFactoryImpl");
        put("com.sap.xpi.ib.core.jar", "com.sap.aii.ib.sbeans.clmgmt.ChangeListMgmtHome");
        put("com.sap.xpi.ibdir.core.jar", "com.sap.aii.ibdir.bom.aio.AllInOne");
        put("com.sap.aii.utilxi.core.jar", "com.sap.aii.utilxi.misc.api.ResourceException");
    }};

    /**
     * Returns the jar names whose probe class raised ClassNotFoundException, as an unmodifiable
     * list. An empty list means every probe class was found.
     */
    public static List<String> checkMissingPiLibraries() {
        return LIBRARIES_TO_CHECK.entrySet()
            .stream()
            .filter((entry) -> !checkIfClassInClassLoader(entry.getValue()))
            .map(Map.Entry::getKey)
            .toList();
    }

    public static String createMessageWithDownloadLinks(String agentContextUrl) {
        return createMessageWithDownloadLinks(agentContextUrl, checkMissingPiLibraries());
    }

    public static String createMessageWithDownloadLinks(String agentContextUrl, List<String> missingPiLibraryJarFileNames) {
        // An empty list returns a fixed sentence with no loader.path details. A null list throws
        // NullPointerException here.
        if (missingPiLibraryJarFileNames.isEmpty()) {
            return "No missing PI libraries were detected";
        }
        StringBuilder sb = new StringBuilder("To work with EJB API and related functionality, the following libraries must be added to the external libraries folder " +
            "which is defined by '-Dloader.path=<path to libs folder>' VM parameter: ");
        // With context URL X and missing jar J, this appends a line break, then a link to
        // X/dir/directory/J labelled J that opens in a new tab.
        missingPiLibraryJarFileNames.forEach(missingPiLibraryJarFileName -> sb.append("<br/><a target=\"_blank\" href=\"%s/dir/directory/%s\">%s</a>"
            .formatted(agentContextUrl, missingPiLibraryJarFileName, missingPiLibraryJarFileName)));
        // Reads the loader.path system property at message time, showing its value or stating that
        // it is unset.
        sb.append(System.getProperty("loader.path") != null
            ? "<br/>The current value of 'loader.path' property is '%s'".formatted(System.getProperty("loader.path"))
            : "<br/>'loader.path' property is not defined");
        return sb.toString();
    }

    /**
     * Class.forName also initializes the class. NoClassDefFoundError still counts as present, so
     * only ClassNotFoundException marks a jar missing. Other errors raised while loading propagate
     * to the caller.
     */
    private static boolean checkIfClassInClassLoader(String classFullName) {
        try {
            Class.forName(classFullName);
            return true;
        } catch (NoClassDefFoundError ex) {
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
