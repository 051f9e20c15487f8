/*
 * Catalogues every tracked object kind with a display title and the registry it is read from. It
 * groups the kinds into sets used for synchronization filters, transport tickets, naming rules and
 * CPI reference resolution. Each grouping method builds a new EnumSet, map or list on every call,
 * so callers can change a result without touching another caller's copy. Several groups are
 * composed from others; for example, the synchronization and transport sets both add the Cloud TPM
 * set. A fixed immutable map translates CPI designtime reference names into the shared resource
 * kinds they point to.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Type of a tracked object, with the registry it is read from.
 */
public enum TrackedObjectType {
    // Enterprise Services Repository
    FOLDER("Folder", RegistryType.REPOSITORY),
    DATA_TYPE("Data Type", RegistryType.REPOSITORY),
    DATA_TYPE_ENCHANCEMENT("Data Type Enhancement", RegistryType.REPOSITORY),
    MESSAGE_TYPE("Message Type", RegistryType.REPOSITORY),
    EXTERNAL_DEFINITION("External Definition", RegistryType.REPOSITORY),
    EXTERNAL_MESSAGE("External Message", RegistryType.REPOSITORY),
    SERVICE_INTERFACE("Service Interface", RegistryType.REPOSITORY),
    OPERATION("Operation", RegistryType.REPOSITORY),
    MESSAGE_MAPPING("Message Mapping", RegistryType.REPOSITORY),
    OPERATION_MAPPING("Operation Mapping", RegistryType.REPOSITORY),
    MAPPING_TEMPLATE("Mapping Template", RegistryType.REPOSITORY),
    FUNCTION_LIBRARY("Function Library", RegistryType.REPOSITORY),
    IMPORTED_ARCHIVE("Imported Archive", RegistryType.REPOSITORY),
    ARCHIVE_PROGRAM("Archive Program", RegistryType.REPOSITORY),
    CONTEXT_OBJECTS("Context Object", RegistryType.REPOSITORY),
    IDOC("IDoc", RegistryType.REPOSITORY),
    RFC_MESSAGE("RFC Message", RegistryType.REPOSITORY),
    FUNCTION_MODULE("Function Module", RegistryType.REPOSITORY),
    ESR_FILE_TRANSPORT("ESR File Transport", RegistryType.REPOSITORY),
    ESR_CTS_CHILD_TRANSPORT("ESR CTS+ Transport", RegistryType.REPOSITORY),
    // Integration Directory
    DIR_FOLDER("Directory Folder", RegistryType.INTEGRATION_DIRECTORY),
    PARTY("Party", RegistryType.INTEGRATION_DIRECTORY),
    COMPONENT("Communication Component", RegistryType.INTEGRATION_DIRECTORY),
    SYSTEM("Business System", RegistryType.INTEGRATION_DIRECTORY),
    CHANNEL("Communication Channel", RegistryType.INTEGRATION_DIRECTORY),
    SENDER_AGREEMENT("Sender Agreement", RegistryType.INTEGRATION_DIRECTORY),
    RECEIVER_AGREEMENT("Receiver Agreement", RegistryType.INTEGRATION_DIRECTORY),
    RECEIVER_DETERMINATION("Receiver Determination", RegistryType.INTEGRATION_DIRECTORY),
    INTERFACE_DETERMINATION("Interface Determination", RegistryType.INTEGRATION_DIRECTORY),
    ICO("Integrated Configuration", RegistryType.INTEGRATION_DIRECTORY),
    SCENARIO("Configuration Scenario", RegistryType.INTEGRATION_DIRECTORY),
    PRO_IFLOW("Integration Flow (PI)", RegistryType.INTEGRATION_DIRECTORY),
    /**
     * Its registry is CLOUD_INTEGRATION, so getRegistryTypeByObjectType and the registry checks
     * below treat it as a Cloud Integration object.
     */
    VALUE_MAPPING("Value Mapping", RegistryType.CLOUD_INTEGRATION),
    ID_FILE_TRANSPORT("ID File Transport", RegistryType.INTEGRATION_DIRECTORY),
    ID_CTS_CHILD_TRANSPORT("ID CTS+ Transport", RegistryType.INTEGRATION_DIRECTORY),
    // Cloud Integration
    PACKAGE("Package", RegistryType.CLOUD_INTEGRATION),
    CPI_IFLOW("Integration Flow", RegistryType.CLOUD_INTEGRATION),
    CPI_IFLOW_CONFIGURATION("Integration Flow Configuration", RegistryType.CLOUD_INTEGRATION),
    CPI_MESSAGE_MAPPING("Message Mapping (CPI)", RegistryType.CLOUD_INTEGRATION),
    SCRIPT_COLLECTION("Script Collection", RegistryType.CLOUD_INTEGRATION),
    CPI_FUNCTION_LIBRARIES("Function Libraries", RegistryType.CLOUD_INTEGRATION),
    CPI_IMPORTED_ARCHIVES("Imported Archives", RegistryType.CLOUD_INTEGRATION),
    SCRIPT("Script", RegistryType.CLOUD_INTEGRATION),
    MAPPING("Mapping", RegistryType.CLOUD_INTEGRATION),
    SCHEMA("Schema", RegistryType.CLOUD_INTEGRATION),
    ARCHIVE("Archive", RegistryType.CLOUD_INTEGRATION),
    CPI_FUNC_LIB("Function Library (CPI)", RegistryType.CLOUD_INTEGRATION),
    CPI_IMPORTED_ARCHIVE("Imported Archive (CPI)", RegistryType.CLOUD_INTEGRATION),
    FILE_DOCUMENT("File Document", RegistryType.CLOUD_INTEGRATION),
    URL_DOCUMENT("URL Document", RegistryType.CLOUD_INTEGRATION),
    // Partner Directory
    PD_PARTNER("Partner", RegistryType.PARTNER_DIRECTORY),
    STRING_PARAMETER("String Parameter", RegistryType.PARTNER_DIRECTORY),
    BINARY_PARAMETER("Binary Parameter", RegistryType.PARTNER_DIRECTORY),
    ALTERNATIVE_PARTNER("Alternative Partner", RegistryType.PARTNER_DIRECTORY),
    // Security content
    USER_CREDENTIALS("User Credentials", RegistryType.SECURITY_CONTENT),
    OAUTH2_CLIENT_CREDENTIALS("OAuth2 Client Credentials", RegistryType.SECURITY_CONTENT),
    SECURE_PARAMETER("Secure Parameter", RegistryType.SECURITY_CONTENT),
    // Cloud Trading Partner Management
    CLOUD_COMPANY_PROFILE("Company Profile", RegistryType.CLOUD_TPM),
    CLOUD_SUBSIDIARY("Subsidiary", RegistryType.CLOUD_TPM),
    CLOUD_TRADING_PARTNER("Trading Partner", RegistryType.CLOUD_TPM),
    CLOUD_COMMUNICATION_PARTNER("Communication Partner", RegistryType.CLOUD_TPM),
    CLOUD_AGREEMENT_TEMPLATE("Agreement Template", RegistryType.CLOUD_TPM),
    CLOUD_AGREEMENT("Agreement", RegistryType.CLOUD_TPM),
    CLOUD_B2B_SCENARIO("B2B Scenario", RegistryType.CLOUD_TPM),
    CLOUD_MIG("Message Implementation Guideline", RegistryType.CLOUD_TPM),
    CLOUD_MAG("Mapping Guideline", RegistryType.CLOUD_TPM),
    // API Management
    API_PROXY("API Proxy", RegistryType.API_MANAGEMENT),
    API_PROXY_ENDPOINT("API Proxy Endpoint", RegistryType.API_MANAGEMENT),
    API_TARGET_ENDPOINT("API Target Endpoint", RegistryType.API_MANAGEMENT),
    API_RESOURCE("API Resource", RegistryType.API_MANAGEMENT),
    API_POLICY("API Policy", RegistryType.API_MANAGEMENT),
    API_FILE_RESOURCE("API File Resource", RegistryType.API_MANAGEMENT),
    API_DOCUMENTATION("API Documentation", RegistryType.API_MANAGEMENT),
    KEY_VALUE_MAP("Key Value Map", RegistryType.API_MANAGEMENT),
    ENCRYPTED_KEY_VALUE_MAP("Encrypted Key Value Map", RegistryType.API_MANAGEMENT),
    // API Business Hub Enterprise
    API_PACKAGE("API Package", RegistryType.API_HUB);

    /**
     * CPI artifact reference types (the artifact type names of the CPI designtime API) of the
     * shared resources an artifact can refer to.
     */
    private static final Map<String, TrackedObjectType> CPI_REFERENCE_TYPE_TO_OBJECT_TYPE = Map.of(
        "ScriptCollection", SCRIPT_COLLECTION,
        "MessageMapping", CPI_MESSAGE_MAPPING,
        "FunctionLibraries", CPI_FUNCTION_LIBRARIES,
        "ImportedArchives", CPI_IMPORTED_ARCHIVES
    );

    /**
     * Display label that convertFromPartOfName also searches, so changing it changes which search
     * texts find the type.
     */
    private final String title;
    /**
     * Every constant passes a non-null registry, so the registry checks below can compare against
     * it directly.
     */
    private final RegistryType registryType;

    TrackedObjectType(String title, RegistryType registryType) {
        this.title = title;
        this.registryType = registryType;
    }

    public String getTitle() {
        return title;
    }

    public RegistryType registryType() {
        return registryType;
    }

    /**
     * A null type gives a null registry instead of throwing.
     */
    public static RegistryType getRegistryTypeByObjectType(TrackedObjectType objectType) {
        return objectType == null ? null : objectType.registryType;
    }

    /**
     * @return types whose name or title contains the given text, ignoring case; empty for a blank
     * text
     */
    public static List<TrackedObjectType> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            return List.of();
        }
        // Checks name and title in declaration order. For example, "mapping" finds
        // MESSAGE_MAPPING, OPERATION_MAPPING, MAPPING_TEMPLATE, VALUE_MAPPING, CPI_MESSAGE_MAPPING
        // and MAPPING by name, and CLOUD_MAG through its title "Mapping Guideline".
        return Arrays.stream(values())
            .filter(type -> StringUtils.containsIgnoreCase(type.name(), partOfName) || StringUtils.containsIgnoreCase(type.title, partOfName))
            .toList();
    }

    /**
     * PI repository types that contain other repository objects, each with its child types.
     */
    public static Map<TrackedObjectType, Set<TrackedObjectType>> getParentTypeToChildTypeMap() {
        // Built anew on each call as a LinkedHashMap with new EnumSet values, so callers may
        // change it. Iteration follows the insertion order below, starting with SERVICE_INTERFACE.
        Map<TrackedObjectType, Set<TrackedObjectType>> parentTypeToChildTypeMap = new LinkedHashMap<>();
        parentTypeToChildTypeMap.put(SERVICE_INTERFACE, EnumSet.of(OPERATION));
        parentTypeToChildTypeMap.put(EXTERNAL_DEFINITION, EnumSet.of(EXTERNAL_MESSAGE));
        parentTypeToChildTypeMap.put(IMPORTED_ARCHIVE, EnumSet.of(ARCHIVE_PROGRAM));
        parentTypeToChildTypeMap.put(FUNCTION_MODULE, EnumSet.of(RFC_MESSAGE));
        return parentTypeToChildTypeMap;
    }

    public static List<TrackedObjectType> getParentObjectTypes() {
        // EnumSet.copyOf puts the four keys into declaration order, giving EXTERNAL_DEFINITION,
        // SERVICE_INTERFACE, IMPORTED_ARCHIVE, FUNCTION_MODULE. It throws IllegalArgumentException
        // if given an empty map's keys.
        return new ArrayList<>(EnumSet.copyOf(getParentTypeToChildTypeMap().keySet()));
    }

    public static List<TrackedObjectType> getChildObjectTypes() {
        // Merges all child sets into one EnumSet, which drops duplicates and orders by
        // declaration: EXTERNAL_MESSAGE, OPERATION, ARCHIVE_PROGRAM, RFC_MESSAGE.
        Set<TrackedObjectType> childObjectTypes = EnumSet.noneOf(TrackedObjectType.class);
        getParentTypeToChildTypeMap().values().forEach(childObjectTypes::addAll);
        return new ArrayList<>(childObjectTypes);
    }

    public static Set<TrackedObjectType> getFileTransportObjectTypes() {
        // Both types also appear in getAllowedForTransport, which adds this set.
        return EnumSet.of(ESR_FILE_TRANSPORT, ID_FILE_TRANSPORT);
    }

    /**
     * CPI artifacts that are deployed and so have a runtime version.
     */
    public static Set<TrackedObjectType> getCpiRuntimeArtifactTypes() {
        // Shares CPI_MESSAGE_MAPPING and SCRIPT_COLLECTION with the shared resource set; CPI_IFLOW
        // and VALUE_MAPPING appear only here.
        return EnumSet.of(CPI_IFLOW, CPI_MESSAGE_MAPPING, VALUE_MAPPING, SCRIPT_COLLECTION);
    }

    /**
     * CPI artifacts that other artifacts refer to.
     */
    public static Set<TrackedObjectType> getCpiSharedResourceTypes() {
        return EnumSet.of(CPI_MESSAGE_MAPPING, SCRIPT_COLLECTION, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES);
    }

    /**
     * Resources that live inside one CPI artifact; their names start with the artifact name.
     */
    public static Set<TrackedObjectType> getCpiLocalResourceTypes() {
        // No type here is in the runtime or shared resource sets.
        return EnumSet.of(CPI_IFLOW_CONFIGURATION, SCRIPT, MAPPING, SCHEMA, ARCHIVE, CPI_FUNC_LIB, CPI_IMPORTED_ARCHIVE);
    }

    /**
     * Types that a CPI synchronization filter may list, without packages: the CPI artifacts and the
     * Partner Directory, security content and Cloud TPM objects of the tenant, whose synchronizations
     * read the same filter.
     */
    public static Set<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedDuringInitOfCpiSynchronizationFilter() {
        // Thirteen listed types plus the nine Cloud TPM types give 22. The set is mutable, and the
        // package variant below relies on that.
        Set<TrackedObjectType> objectTypes = EnumSet.of(CPI_IFLOW, CPI_MESSAGE_MAPPING, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_FUNCTION_LIBRARIES,
            CPI_IMPORTED_ARCHIVES, PD_PARTNER, STRING_PARAMETER, BINARY_PARAMETER, ALTERNATIVE_PARTNER, USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS,
            SECURE_PARAMETER);
        objectTypes.addAll(getCloudTpmObjectTypes());
        return objectTypes;
    }

    public static Set<TrackedObjectType> getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage() {
        // Adding here leaves other callers untouched, because each call of the base method returns
        // a new set; the result holds 23 types.
        Set<TrackedObjectType> objectTypes = getCpiObjectTypesWhichCanBeUsedDuringInitOfCpiSynchronizationFilter();
        objectTypes.add(PACKAGE);
        return objectTypes;
    }

    public static Set<TrackedObjectType> getPartnerDirectoryParameterAndAlternativePartnerObjectTypes() {
        // Partner Directory types except PD_PARTNER itself.
        return EnumSet.of(STRING_PARAMETER, BINARY_PARAMETER, ALTERNATIVE_PARTNER);
    }

    public static Set<TrackedObjectType> getCloudTpmObjectTypes() {
        // Nine types. The synchronization filter and transport sets and the TPM checks all read
        // this set, so a type added here joins all of them.
        return EnumSet.of(CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY, CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER,
            CLOUD_AGREEMENT_TEMPLATE, CLOUD_AGREEMENT, CLOUD_B2B_SCENARIO, CLOUD_MIG, CLOUD_MAG);
    }

    /**
     * TPM types that keep versions of their own.
     */
    public static Set<TrackedObjectType> getVersionedTpmObjectTypes() {
        return EnumSet.of(CLOUD_AGREEMENT_TEMPLATE, CLOUD_MIG, CLOUD_MAG);
    }

    public static Set<TrackedObjectType> getTpmObjectTypesWithoutVersionedObjectTypes() {
        Set<TrackedObjectType> objectTypes = getCloudTpmObjectTypes();
        // Removing the three versioned types leaves six: CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY,
        // CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER, CLOUD_AGREEMENT and
        // CLOUD_B2B_SCENARIO.
        objectTypes.removeAll(getVersionedTpmObjectTypes());
        return objectTypes;
    }

    /**
     * Profiles and partners that agreements refer to.
     */
    public static Set<TrackedObjectType> getTpmAuxiliaryObjectTypes() {
        // Equals the union of the company-or-subsidiary and partner-profile checks below.
        return EnumSet.of(CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY, CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER);
    }

    public static boolean isTpmObject(TrackedObjectType objectType) {
        // EnumSet.contains returns false for null, so a null type is not a TPM object.
        return getCloudTpmObjectTypes().contains(objectType);
    }

    public static boolean isTpmCompanyOrSubsidiary(TrackedObjectType objectType) {
        return objectType == CLOUD_COMPANY_PROFILE || objectType == CLOUD_SUBSIDIARY;
    }

    public static boolean isTpmPartnerProfileType(TrackedObjectType objectType) {
        return objectType == CLOUD_TRADING_PARTNER || objectType == CLOUD_COMMUNICATION_PARTNER;
    }

    public static boolean isSecurityContentObject(TrackedObjectType objectType) {
        // For example, SECURE_PARAMETER gives true, while STRING_PARAMETER and null give false.
        return objectType != null && objectType.registryType == RegistryType.SECURITY_CONTENT;
    }

    public static boolean isPartnerDirectoryOrSecurityContentObject(TrackedObjectType objectType) {
        // Also accepts the Partner Directory registry, so PD_PARTNER and STRING_PARAMETER give
        // true here as well.
        return objectType != null
            && (objectType.registryType == RegistryType.PARTNER_DIRECTORY || objectType.registryType == RegistryType.SECURITY_CONTENT);
    }

    public static Set<TrackedObjectType> getApiManagementObjectTypes() {
        // Nine types, all in the API_MANAGEMENT registry; API_PACKAGE belongs to API_HUB and is
        // not included.
        return EnumSet.of(API_PROXY, API_PROXY_ENDPOINT, API_TARGET_ENDPOINT, API_RESOURCE, API_POLICY, API_FILE_RESOURCE,
            API_DOCUMENTATION, KEY_VALUE_MAP, ENCRYPTED_KEY_VALUE_MAP);
    }

    /**
     * Objects stored inside an API proxy.
     */
    public static List<TrackedObjectType> getApiManagementResourceObjectTypes() {
        // The API Management set without API_PROXY and the two key value maps, returned as a
        // mutable list in declaration order.
        return new ArrayList<>(EnumSet.of(API_PROXY_ENDPOINT, API_TARGET_ENDPOINT, API_RESOURCE, API_POLICY, API_FILE_RESOURCE, API_DOCUMENTATION));
    }

    /**
     * Types whose names can be checked by the naming convention rules of an agent of the given
     * platform; empty when the platform has no naming convention rules.
     */
    public static Set<TrackedObjectType> getObjectTypesSupportedForNamingConventionRules(Platform platform) {
        // Switching on a null enum throws NullPointerException, hence this guard; null gives an
        // empty mutable set.
        if (platform == null) {
            return EnumSet.noneOf(TrackedObjectType.class);
        }
        return switch (platform) {
            case CPI -> EnumSet.of(PACKAGE, CPI_IFLOW, CPI_MESSAGE_MAPPING, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_FUNCTION_LIBRARIES,
                CPI_IMPORTED_ARCHIVES);
            case PRO -> EnumSet.of(DATA_TYPE, MESSAGE_TYPE, EXTERNAL_DEFINITION, SERVICE_INTERFACE, MESSAGE_MAPPING, OPERATION_MAPPING,
                FUNCTION_LIBRARY, IMPORTED_ARCHIVE, CHANNEL, ICO, SCENARIO);
            case API_MANAGEMENT -> EnumSet.of(API_PROXY, KEY_VALUE_MAP, ENCRYPTED_KEY_VALUE_MAP);
            // Reached only by API_HUB, which gets no naming convention types.
            default -> EnumSet.noneOf(TrackedObjectType.class);
        };
    }

    /**
     * Whether a reference of the given type (as declared in a CPI artifact bundle, e.g.
     * "ScriptCollection") points to a CPI artifact that is tracked as an external resource.
     */
    public static boolean supportsCpiReferenceType(String cpiReferenceType) {
        // A Map.of map throws NullPointerException when asked about a null key, hence the check.
        // Matching is exact and case-sensitive against the four listed names.
        return cpiReferenceType != null && CPI_REFERENCE_TYPE_TO_OBJECT_TYPE.containsKey(cpiReferenceType);
    }

    /**
     * @return the tracked object type of the artifacts a CPI reference of the given type points to,
     * or null when the reference type is not supported ({@link #supportsCpiReferenceType(String)})
     */
    public static TrackedObjectType determineCpiExternalResourcesTypeByCpiReferenceType(String cpiReferenceType) {
        // Same null guard; a name outside the four keys, such as "scriptCollection", returns null.
        return cpiReferenceType == null ? null : CPI_REFERENCE_TYPE_TO_OBJECT_TYPE.get(cpiReferenceType);
    }

    /**
     * Types that can be put on a transport ticket.
     */
    public static Set<TrackedObjectType> getAllowedForTransport() {
        // The 26 listed types plus the nine Cloud TPM types and the two file transports give 37.
        // The file transports are the only PI repository or directory types included.
        Set<TrackedObjectType> objectTypes = EnumSet.of(PACKAGE, CPI_IFLOW, CPI_IFLOW_CONFIGURATION, CPI_MESSAGE_MAPPING, VALUE_MAPPING,
            SCRIPT_COLLECTION, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES, SCRIPT, MAPPING, SCHEMA, ARCHIVE, CPI_FUNC_LIB,
            CPI_IMPORTED_ARCHIVE, FILE_DOCUMENT, URL_DOCUMENT, PD_PARTNER, STRING_PARAMETER, BINARY_PARAMETER, ALTERNATIVE_PARTNER,
            USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS, SECURE_PARAMETER, API_PROXY, KEY_VALUE_MAP, ENCRYPTED_KEY_VALUE_MAP);
        objectTypes.addAll(getCloudTpmObjectTypes());
        objectTypes.addAll(getFileTransportObjectTypes());
        return objectTypes;
    }
}
