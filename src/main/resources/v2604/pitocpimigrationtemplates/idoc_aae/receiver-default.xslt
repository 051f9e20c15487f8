<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts a PI communication channel (Integration Directory XML) into the properties of a CPI receiver message flow. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:param name="useCloudConnector" select="'false'"/>
    <xsl:template match="/">
        <MessageFlow>
            <ExtensionElements>
            <property><key>ComponentType</key><value>IDOC</value></property>
            <property><key>Name</key><value>IDOC</value></property>
            <property><key>direction</key><value>Receiver</value></property>
            <property><key>TransportProtocol</key><value>SOAP</value></property>
            <property><key>MessageProtocol</key><value>IDoc</value></property>
            <property><key>address</key><value><xsl:value-of select="//*[local-name()='AdapterSpecificAttribute'][*[local-name()='Name']='destination']/*[local-name()='Value']"/></value></property>
            <property><key>proxyType</key><value><xsl:value-of select="if ($useCloudConnector = 'true') then 'sapcc' else 'default'"/></value></property>
            </ExtensionElements>
        </MessageFlow>
    </xsl:template>
</xsl:stylesheet>
