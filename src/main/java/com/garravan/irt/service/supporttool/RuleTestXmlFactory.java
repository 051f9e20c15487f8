package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;
import com.garravan.irt.common.model.supporttool.dto.export.ApiManagementAlert;
import com.garravan.irt.common.model.supporttool.dto.export.CpiAlert;
import com.garravan.irt.common.model.supporttool.dto.export.MetricAlert;
import com.garravan.irt.common.model.supporttool.dto.export.ProAlert;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Example alert XML documents, one per alert type, that users test their rule expressions and
 * message templates against. They are built from sample alerts with the same serializer the real
 * alerts go through, so their structure is always the current one.
 */
@Component
public class RuleTestXmlFactory {

    public String getRuleTestXml(Rule.TestXmlType testXmlType) {
        AlertDto alertDto = switch (testXmlType) {
            case PRO_MESSAGE_ALERT -> createProAlert(AlertDto.Type.PRO_MESSAGE_ALERT);
            case PRO_SCENARIO_ALERT -> createProAlert(AlertDto.Type.PRO_SCENARIO_ALERT);
            case CPI_MESSAGE_ALERT -> createCpiAlert(AlertDto.Type.CPI_MESSAGE_ALERT);
            case CPI_SCENARIO_ALERT -> createCpiAlert(AlertDto.Type.CPI_SCENARIO_ALERT);
            case CPI_METRIC_ALERT -> createMetricAlert();
            case API_MGMT_ALERT -> createApiManagementAlert();
            case CUSTOM -> throw new ApplicationException("No example XML exists for custom test XML");
        };
        try {
            return alertDto.toXmlDoc(false);
        } catch (Exception ex) {
            throw new ApplicationException("Can't build example alert XML for " + testXmlType, ex);
        }
    }

    private static void fillCommon(AlertDto alertDto, AlertDto.Platform platform, AlertDto.Type type) {
        Date alertTime = sampleDate();
        alertDto.setAgentSystemId("DEV");
        alertDto.setPlatform(platform);
        alertDto.setAlertType(type);
        alertDto.setPossibleAlertTypes(List.of(type));
        alertDto.setAlertId("5f0c6c1e-6a55-4a59-9d3b-0d7c3b0f2a11");
        alertDto.setGroupId("a2f4e6d8-1b3c-4d5e-8f90-123456789abc");
        alertDto.setRuleId("7b1d2c3e-4f50-4a6b-8c7d-9e0f1a2b3c4d");
        alertDto.setConsumerId("c0ffee00-1234-4567-89ab-cdef01234567");
        alertDto.setAlertTime(alertTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(alertTime);
        alertDto.setDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
        alertDto.setSupportsReprocessing(type != AlertDto.Type.CPI_METRIC_ALERT);
        AlertDto.RuleMetadata ruleMetadata = new AlertDto.RuleMetadata();
        ruleMetadata.setId(alertDto.getRuleId());
        ruleMetadata.setTitle("Failed orders");
        ruleMetadata.setLabels(List.of("orders", "critical"));
        ruleMetadata.setCriticality(1);
        alertDto.setRule(ruleMetadata);
    }

    private static CpiAlert createCpiAlert(AlertDto.Type type) {
        CpiAlert alert = new CpiAlert();
        fillCommon(alert, AlertDto.Platform.CPI, type);
        alert.setErrorMessage("com.sap.it.rt.adapter.http.api.exception.HttpResponseException: An internal server error occured: HTTP 500");
        alert.setSimplifiedErrorMessage("HTTP 500");
        alert.setErrorHash("3f2a9c1d");
        CpiAlert.ScenarioMetadata scenarioMetadata = new CpiAlert.ScenarioMetadata();
        scenarioMetadata.setIntegrationFlowName("Send_Orders_To_Partner");
        scenarioMetadata.setIntegrationFlowDisplayedName("Send Orders To Partner");
        scenarioMetadata.setIntegrationFlowVersion("1.0.3");
        scenarioMetadata.setIntegrationPackageName("OrdersPackage");
        scenarioMetadata.setIntegrationPackageDisplayedName("Orders Package");
        alert.setScenarioMetadata(scenarioMetadata);
        if (type == AlertDto.Type.CPI_MESSAGE_ALERT) {
            CpiAlert.MessageMetadata messageMetadata = new CpiAlert.MessageMetadata();
            messageMetadata.setMessageId("AGXk1Qm7s8yLq0p9r2t3u4v5w6x7");
            messageMetadata.setLastErrorModelStepId("CallActivity_12");
            messageMetadata.setStatus("FAILED");
            messageMetadata.setLogLevel("INFO");
            messageMetadata.setLogStart(sampleDate());
            messageMetadata.setLogEnd(sampleDate());
            messageMetadata.setApplicationMessageId("ORDER-4711");
            messageMetadata.setApplicationMessageType("ORDERS05");
            messageMetadata.setSender("ERP");
            messageMetadata.setReceiver("PARTNER");
            messageMetadata.setRestartable(true);
            CpiAlert.CpiCustomHeaderDto customHeader = new CpiAlert.CpiCustomHeaderDto();
            customHeader.setName("OrderNumber");
            customHeader.setValue("4711");
            messageMetadata.setCustomHeaders(List.of(customHeader));
            alert.setMessageMetadata(messageMetadata);
        }
        return alert;
    }

    private static ProAlert createProAlert(AlertDto.Type type) {
        ProAlert alert = new ProAlert();
        fillCommon(alert, AlertDto.Platform.PRO, type);
        alert.setErrorCategory("XI_J2EE_ADAPTER_HTTP");
        alert.setErrorCode("HTTP_RESPONSE_STATUS_500");
        alert.setErrorLabel("Adapter error");
        alert.setErrorMessage("Transmitting the message to endpoint http://partner.example/orders failed: HTTP 500");
        alert.setSimplifiedErrorMessage("HTTP 500");
        alert.setErrorHash("9a8b7c6d");
        ProAlert.ScenarioMetadata scenarioMetadata = new ProAlert.ScenarioMetadata();
        scenarioMetadata.setScenarioId("|ERP|SI_Orders_Out|urn:example:orders||");
        scenarioMetadata.setChannelService("PARTNER");
        scenarioMetadata.setChannelName("CC_HTTP_Orders_Receiver");
        scenarioMetadata.setAdapterType("HTTP_AAE");
        scenarioMetadata.setAdapterNamespace("http://sap.com/xi/XI/System");
        alert.setScenarioMetadata(scenarioMetadata);
        if (type == AlertDto.Type.PRO_MESSAGE_ALERT) {
            ProAlert.MessageMetadata messageMetadata = new ProAlert.MessageMetadata();
            messageMetadata.setMessageId("5c4b3a29-1f0e-11ef-9c3b-000000a1b2c3");
            messageMetadata.setMessageKey("5c4b3a29-1f0e-11ef-9c3b-000000a1b2c3\\OUTBOUND\\0\\EO\\0\\");
            messageMetadata.setDirection("OUTBOUND");
            messageMetadata.setQualityOfService("EO");
            messageMetadata.setStartTime(sampleDate());
            messageMetadata.setStatus("systemError");
            messageMetadata.setTimesFailed(3);
            messageMetadata.setFromService("ERP");
            messageMetadata.setInterfaceName("SI_Orders_Out");
            messageMetadata.setInterfaceNamespace("urn:example:orders");
            messageMetadata.setToService("PARTNER");
            messageMetadata.setRestartable(true);
            messageMetadata.setCancelable(true);
            alert.setMessageMetadata(messageMetadata);
        }
        return alert;
    }

    private static MetricAlert createMetricAlert() {
        MetricAlert alert = new MetricAlert();
        fillCommon(alert, AlertDto.Platform.CPI, AlertDto.Type.CPI_METRIC_ALERT);
        alert.setMetricListId("metric-list-1");
        alert.setMetricSpecId("metric-spec-1");
        alert.setMetricType(MetricType.CPU_USAGE);
        alert.setThresholdOperator(ThresholdOperator.GREATER_THAN);
        alert.setThresholdValue(80.0);
        MetricAlert.Metric metric = new MetricAlert.Metric();
        metric.setId("metric-1");
        metric.setCollectedAt(sampleDate());
        metric.setMetricValue(93.5);
        metric.setNodeName("worker-node-1");
        alert.setMetrics(List.of(metric));
        return alert;
    }

    private static ApiManagementAlert createApiManagementAlert() {
        ApiManagementAlert alert = new ApiManagementAlert();
        fillCommon(alert, AlertDto.Platform.API_MANAGEMENT, AlertDto.Type.API_MGMT_ALERT);
        alert.setMessageId("rrt-0a1b2c3d4e5f-6789");
        alert.setCurrentSystemTime(sampleDate());
        alert.setClientReceivedStartTime(sampleDate());
        alert.setTimePassedAfterClientReceivedStartTime(120);
        alert.setMessageQueryString("orderId=4711");
        alert.setRequestUri("/v1/orders?orderId=4711");
        alert.setApiProxyName("OrdersAPI");
        alert.setApiProxyRevision("3");
        alert.setFaultName("ServiceUnavailable");
        alert.setErrorContent("{\"fault\":{\"faultstring\":\"The Service is temporarily unavailable\"}}");
        alert.setErrorMessage("The Service is temporarily unavailable");
        alert.setSimplifiedErrorMessage("Service unavailable");
        alert.setErrorStatusCode(503);
        alert.setErrorHash("1e2d3c4b");
        return alert;
    }

    private static Date sampleDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MAY, 6, 10, 15, 30);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
