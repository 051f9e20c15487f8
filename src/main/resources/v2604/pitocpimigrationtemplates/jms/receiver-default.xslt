<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts a PI communication channel (Integration Directory XML) into the properties of a CPI receiver message flow. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:template match="/">
        <MessageFlow>
            <ExtensionElements>
            <property><key>ComponentType</key><value>JMS</value></property>
            <property><key>Name</key><value>JMS</value></property>
            <property><key>direction</key><value>Receiver</value></property>
            <property><key>TransportProtocol</key><value>Not Applicable</value></property>
            <property><key>MessageProtocol</key><value>Not Applicable</value></property>
            <property><key>QueueName_outbound</key><value>{{jmsQueueName}}</value></property>
            </ExtensionElements>
            <ExternalProperties>
                <item><name>jmsQueueName</name><value>#jmsQueueName#</value></item>
            </ExternalProperties>
        </MessageFlow>
    </xsl:template>
</xsl:stylesheet>
