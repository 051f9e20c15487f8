// Compile-time stand-in for the SAP PI class com.sap.aii.ib.bom.gen.XiTypeId (not the real SAP code).
package com.sap.aii.ib.bom.gen;

/**
 * Object type ids of the repository and the directory, as named by ObjectAccessBeanClient.
 */
public enum XiTypeId {
    ROUTING_RELATION,
    MAPPING_RELATION,
    INBOUND_BINDING,
    OUTBOUND_BINDING,
    ALL_IN_ONE,
    DIRECTORY_VIEW,
    PARTY,
    BUSINESS_SYSTEM_EXT_TYPE,
    SERVICE,
    CHANNEL,
    IFLOW,
    FOLDER,
    CONTEXT_OBJECT,
    DATA_TYPE,
    DT_ENHANCEMENT,
    EXTERNAL_DEFINITION,
    EXTERNAL_MESSAGE,
    FUNCTION_LIBRARY,
    CLASSIC_FUNCTION,
    CLASSIC_IDOC,
    TRANSFORMATION_JAR,
    ARCHIVE_PROGRAM,
    MAPPING_TEMPLATE,
    XI_TRANSFORMATION,
    OPERATION,
    MAPPING,
    CLASSIC_FUNCTION_MSG,
    SERVICE_INTERFACE,
    MESSAGE_TYPE
}
