/*
 * Converts the four stored alert metadata kinds (Pro, CPI, API management and metric) into their
 * export DTOs. Java picks the public overload by the argument's static type. Each overload returns
 * null for a null alert, copies the fields all alerts share, then copies its own specific fields.
 * Enums, lists and nested metadata pass through the protected helpers below, which build new DTO
 * objects. Rules and attachments are handed to the shared RuleExportMapper and
 * BlobStoreEntryExportMapper instances, the only two fields the mapper holds.
 */
package com.garravan.irt.common.model.supporttool.dto.export.mapper;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiCustomHeader;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;
import com.garravan.irt.common.model.supporttool.dto.export.ApiManagementAlert;
import com.garravan.irt.common.model.supporttool.dto.export.CpiAlert;
import com.garravan.irt.common.model.supporttool.dto.export.MetricAlert;
import com.garravan.irt.common.model.supporttool.dto.export.ProAlert;

import java.util.ArrayList;
import java.util.List;

public class AlertExportMapperImpl implements AlertExportMapper {

    /**
     * Both instances are obtained through Mappers.getMapper. Every rule and every attachment of
     * every exported alert goes through them, so changing their mapping changes the export of all
     * four alert kinds at once.
     */
    private final RuleExportMapper ruleExportMapper = RuleExportMapper.INSTANCE;
    private final BlobStoreEntryExportMapper blobStoreEntryExportMapper = BlobStoreEntryExportMapper.INSTANCE;

    /**
     * Pro alerts carry the widest error detail: category, code, label, both message forms and the
     * hash. Their nested scenario and message metadata are rebuilt as new ProAlert objects rather
     * than assigned as the source objects.
     */
    @Override
    public ProAlert prepareAlertForExport(ProAlertMetadata alertModel) {
        if (alertModel == null) {
            return null;
        }

        ProAlert proAlert = new ProAlert();

        proAlert.setAgentSystemId(alertModel.getAgentSystemId());
        proAlert.setPlatform(platformToPlatform(alertModel.getPlatform()));
        proAlert.setAlertType(alertTypeToType(alertModel.getAlertType()));
        proAlert.setPossibleAlertTypes(alertTypeListToTypeList(alertModel.getPossibleAlertTypes()));
        proAlert.setAlertId(alertModel.getAlertId());
        proAlert.setGroupId(alertModel.getGroupId());
        proAlert.setRuleId(alertModel.getRuleId());
        proAlert.setConsumerId(alertModel.getConsumerId());
        proAlert.setAlertTime(alertModel.getAlertTime());
        // The guard means a missing day of week leaves the DTO's initial value in place instead of
        // overwriting it with null. The same guard recurs in all four overloads.
        if (alertModel.getDayOfWeek() != null) {
            proAlert.setDayOfWeek(alertModel.getDayOfWeek());
        }
        proAlert.setSupportsReprocessing(alertModel.isSupportsReprocessing());
        // A null rule yields a null rule block. Otherwise the exported title is taken from the
        // rule's subject.
        proAlert.setRule(ruleExportMapper.prepareRuleMetadata(alertModel.getRule()));
        // A null attachment list stays null, and an empty one becomes a new empty list.
        proAlert.setAttachments(blobStoreEntryListToAttachmentList(alertModel.getAttachments()));
        proAlert.setPiRuleId(alertModel.getPiRuleId());
        proAlert.setErrorCategory(alertModel.getErrorCategory());
        proAlert.setErrorCode(alertModel.getErrorCode());
        proAlert.setErrorLabel(alertModel.getErrorLabel());
        proAlert.setErrorMessage(alertModel.getErrorMessage());
        proAlert.setSimplifiedErrorMessage(alertModel.getSimplifiedErrorMessage());
        proAlert.setErrorHash(alertModel.getErrorHash());
        proAlert.setScenarioMetadata(scenarioMetadataToScenarioMetadata(alertModel.getScenarioMetadata()));
        proAlert.setMessageMetadata(messageMetadataToMessageMetadata(alertModel.getMessageMetadata()));

        return proAlert;
    }

    /**
     * CPI alerts keep only the error message, the simplified message and the hash from the error
     * fields. Their message metadata is converted first and includes custom headers plus an
     * escaped alternate web link.
     */
    @Override
    public CpiAlert prepareAlertForExport(CpiAlertMetadata alertModel) {
        if (alertModel == null) {
            return null;
        }

        CpiAlert cpiAlert = new CpiAlert();

        cpiAlert.setMessageMetadata(cpiMessageMetadataToMessageMetadata(alertModel.getMessageMetadata()));
        cpiAlert.setAgentSystemId(alertModel.getAgentSystemId());
        cpiAlert.setPlatform(platformToPlatform(alertModel.getPlatform()));
        cpiAlert.setAlertType(alertTypeToType(alertModel.getAlertType()));
        cpiAlert.setPossibleAlertTypes(alertTypeListToTypeList(alertModel.getPossibleAlertTypes()));
        cpiAlert.setAlertId(alertModel.getAlertId());
        cpiAlert.setGroupId(alertModel.getGroupId());
        cpiAlert.setRuleId(alertModel.getRuleId());
        cpiAlert.setConsumerId(alertModel.getConsumerId());
        cpiAlert.setAlertTime(alertModel.getAlertTime());
        if (alertModel.getDayOfWeek() != null) {
            cpiAlert.setDayOfWeek(alertModel.getDayOfWeek());
        }
        cpiAlert.setSupportsReprocessing(alertModel.isSupportsReprocessing());
        cpiAlert.setRule(ruleExportMapper.prepareRuleMetadata(alertModel.getRule()));
        cpiAlert.setAttachments(blobStoreEntryListToAttachmentList(alertModel.getAttachments()));
        cpiAlert.setErrorMessage(alertModel.getErrorMessage());
        cpiAlert.setSimplifiedErrorMessage(alertModel.getSimplifiedErrorMessage());
        cpiAlert.setErrorHash(alertModel.getErrorHash());
        cpiAlert.setScenarioMetadata(cpiScenarioMetadataToScenarioMetadata(alertModel.getScenarioMetadata()));

        return cpiAlert;
    }

    /**
     * API management alerts have no nested metadata, so every specific field is a direct copy:
     * message id, timing values, query string, request URI, proxy name, revision and group id,
     * fault name, error content, messages, status code and hash.
     */
    @Override
    public ApiManagementAlert prepareAlertForExport(ApiManagementAlertMetadata alertModel) {
        if (alertModel == null) {
            return null;
        }

        ApiManagementAlert apiManagementAlert = new ApiManagementAlert();

        apiManagementAlert.setAgentSystemId(alertModel.getAgentSystemId());
        apiManagementAlert.setPlatform(platformToPlatform(alertModel.getPlatform()));
        apiManagementAlert.setAlertType(alertTypeToType(alertModel.getAlertType()));
        apiManagementAlert.setPossibleAlertTypes(alertTypeListToTypeList(alertModel.getPossibleAlertTypes()));
        apiManagementAlert.setAlertId(alertModel.getAlertId());
        apiManagementAlert.setGroupId(alertModel.getGroupId());
        apiManagementAlert.setRuleId(alertModel.getRuleId());
        apiManagementAlert.setConsumerId(alertModel.getConsumerId());
        apiManagementAlert.setAlertTime(alertModel.getAlertTime());
        if (alertModel.getDayOfWeek() != null) {
            apiManagementAlert.setDayOfWeek(alertModel.getDayOfWeek());
        }
        apiManagementAlert.setSupportsReprocessing(alertModel.isSupportsReprocessing());
        apiManagementAlert.setRule(ruleExportMapper.prepareRuleMetadata(alertModel.getRule()));
        apiManagementAlert.setAttachments(blobStoreEntryListToAttachmentList(alertModel.getAttachments()));
        apiManagementAlert.setMessageId(alertModel.getMessageId());
        apiManagementAlert.setCurrentSystemTime(alertModel.getCurrentSystemTime());
        apiManagementAlert.setClientReceivedStartTime(alertModel.getClientReceivedStartTime());
        apiManagementAlert.setTimePassedAfterClientReceivedStartTime(alertModel.getTimePassedAfterClientReceivedStartTime());
        apiManagementAlert.setMessageQueryString(alertModel.getMessageQueryString());
        apiManagementAlert.setRequestUri(alertModel.getRequestUri());
        apiManagementAlert.setApiProxyName(alertModel.getApiProxyName());
        apiManagementAlert.setApiProxyRevision(alertModel.getApiProxyRevision());
        apiManagementAlert.setApiProxyTrackedObjectGroupId(alertModel.getApiProxyTrackedObjectGroupId());
        apiManagementAlert.setFaultName(alertModel.getFaultName());
        apiManagementAlert.setErrorContent(alertModel.getErrorContent());
        apiManagementAlert.setErrorMessage(alertModel.getErrorMessage());
        apiManagementAlert.setSimplifiedErrorMessage(alertModel.getSimplifiedErrorMessage());
        apiManagementAlert.setErrorStatusCode(alertModel.getErrorStatusCode());
        apiManagementAlert.setErrorHash(alertModel.getErrorHash());

        return apiManagementAlert;
    }

    /**
     * Metric alerts add the metric list, spec and type plus the threshold operator and value. No
     * error or message fields are copied for them.
     */
    @Override
    public MetricAlert prepareAlertForExport(MetricAlertMetadata alertModel) {
        if (alertModel == null) {
            return null;
        }

        MetricAlert metricAlert = new MetricAlert();

        metricAlert.setAgentSystemId(alertModel.getAgentSystemId());
        metricAlert.setPlatform(platformToPlatform(alertModel.getPlatform()));
        metricAlert.setAlertType(alertTypeToType(alertModel.getAlertType()));
        metricAlert.setPossibleAlertTypes(alertTypeListToTypeList(alertModel.getPossibleAlertTypes()));
        metricAlert.setAlertId(alertModel.getAlertId());
        metricAlert.setGroupId(alertModel.getGroupId());
        metricAlert.setRuleId(alertModel.getRuleId());
        metricAlert.setConsumerId(alertModel.getConsumerId());
        metricAlert.setAlertTime(alertModel.getAlertTime());
        if (alertModel.getDayOfWeek() != null) {
            metricAlert.setDayOfWeek(alertModel.getDayOfWeek());
        }
        metricAlert.setSupportsReprocessing(alertModel.isSupportsReprocessing());
        metricAlert.setRule(ruleExportMapper.prepareRuleMetadata(alertModel.getRule()));
        metricAlert.setAttachments(blobStoreEntryListToAttachmentList(alertModel.getAttachments()));
        metricAlert.setMetricListId(alertModel.getMetricListId());
        metricAlert.setMetricSpecId(alertModel.getMetricSpecId());
        metricAlert.setMetricType(alertModel.getMetricType());
        metricAlert.setThresholdOperator(alertModel.getThresholdOperator());
        metricAlert.setThresholdValue(alertModel.getThresholdValue());

        return metricAlert;
    }

    /**
     * Maps by matching constant; for example, Platform.API_HUB gives AlertDto.Platform.API_HUB,
     * and null gives null. Only the four listed constants are handled. A Platform constant without
     * a case here makes every export of an alert on that platform throw IllegalArgumentException.
     */
    protected AlertDto.Platform platformToPlatform(Platform platform) {
        if (platform == null) {
            return null;
        }

        AlertDto.Platform platform1;

        switch (platform) {
            case CPI: platform1 = AlertDto.Platform.CPI;
            break;
            case PRO: platform1 = AlertDto.Platform.PRO;
            break;
            case API_MANAGEMENT: platform1 = AlertDto.Platform.API_MANAGEMENT;
            break;
            case API_HUB: platform1 = AlertDto.Platform.API_HUB;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + platform );
        }

        return platform1;
    }

    /**
     * Uses the same one-to-one scheme for the six alert types, with the same null and
     * unknown-constant behaviour. It backs both the single alert type and every element of the
     * possible-types list.
     */
    protected AlertDto.Type alertTypeToType(AlertType alertType) {
        if (alertType == null) {
            return null;
        }

        AlertDto.Type type;

        switch (alertType) {
            case PRO_MESSAGE_ALERT: type = AlertDto.Type.PRO_MESSAGE_ALERT;
            break;
            case PRO_SCENARIO_ALERT: type = AlertDto.Type.PRO_SCENARIO_ALERT;
            break;
            case CPI_MESSAGE_ALERT: type = AlertDto.Type.CPI_MESSAGE_ALERT;
            break;
            case CPI_METRIC_ALERT: type = AlertDto.Type.CPI_METRIC_ALERT;
            break;
            case CPI_SCENARIO_ALERT: type = AlertDto.Type.CPI_SCENARIO_ALERT;
            break;
            case API_MGMT_ALERT: type = AlertDto.Type.API_MGMT_ALERT;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + alertType );
        }

        return type;
    }

    /**
     * Keeps size and order and converts element by element, so [CPI_MESSAGE_ALERT, null] becomes
     * [CPI_MESSAGE_ALERT, null]. One unmapped constant anywhere in the list aborts the whole alert
     * export with the exception from alertTypeToType.
     */
    protected List<AlertDto.Type> alertTypeListToTypeList(List<AlertType> list) {
        if (list == null) {
            return null;
        }

        // The list is presized to the source size because exactly one output element is added per
        // input element.
        List<AlertDto.Type> list1 = new ArrayList<AlertDto.Type>(list.size());
        for (AlertType alertType : list) {
            list1.add(alertTypeToType(alertType));
        }

        return list1;
    }

    /**
     * Each entry goes through the shared attachment mapper in source order. A null entry becomes a
     * null attachment, because that mapper returns null for null input.
     */
    protected List<AlertDto.Attachment> blobStoreEntryListToAttachmentList(List<BlobStoreEntry> list) {
        if (list == null) {
            return null;
        }

        List<AlertDto.Attachment> list1 = new ArrayList<AlertDto.Attachment>(list.size());
        for (BlobStoreEntry blobStoreEntry : list) {
            list1.add(blobStoreEntryExportMapper.prepareAttachmentForExport(blobStoreEntry));
        }

        return list1;
    }

    /**
     * Builds a fresh ProAlert.ScenarioMetadata field by field, so the DTO and the stored model
     * never share the nested object. Each field value is assigned as its getter returns it.
     */
    protected ProAlert.ScenarioMetadata scenarioMetadataToScenarioMetadata(ProAlertMetadata.ScenarioMetadata scenarioMetadata) {
        if (scenarioMetadata == null) {
            return null;
        }

        ProAlert.ScenarioMetadata scenarioMetadata1 = new ProAlert.ScenarioMetadata();

        scenarioMetadata1.setScenarioId(scenarioMetadata.getScenarioId());
        scenarioMetadata1.setChannelParty(scenarioMetadata.getChannelParty());
        scenarioMetadata1.setChannelService(scenarioMetadata.getChannelService());
        scenarioMetadata1.setChannelName(scenarioMetadata.getChannelName());
        scenarioMetadata1.setAdapterType(scenarioMetadata.getAdapterType());
        scenarioMetadata1.setAdapterNamespace(scenarioMetadata.getAdapterNamespace());
        scenarioMetadata1.setRelatedIntegrationObjectType(scenarioMetadata.getRelatedIntegrationObjectType());
        scenarioMetadata1.setRelatedIntegrationObjectName(scenarioMetadata.getRelatedIntegrationObjectName());
        scenarioMetadata1.setRelatedIntegrationObjectId(scenarioMetadata.getRelatedIntegrationObjectId());

        return scenarioMetadata1;
    }

    /**
     * Copies message identity, the routing fields (from/to party and service, interface name and
     * namespace), status, failure count, monitoring link, payload attachment id, and the
     * restartable and cancelable flags unchanged. A null metadata block yields null.
     */
    protected ProAlert.MessageMetadata messageMetadataToMessageMetadata(ProAlertMetadata.MessageMetadata messageMetadata) {
        if (messageMetadata == null) {
            return null;
        }

        ProAlert.MessageMetadata messageMetadata1 = new ProAlert.MessageMetadata();

        messageMetadata1.setMessageId(messageMetadata.getMessageId());
        messageMetadata1.setReferenceId(messageMetadata.getReferenceId());
        messageMetadata1.setParentId(messageMetadata.getParentId());
        messageMetadata1.setMessageKey(messageMetadata.getMessageKey());
        messageMetadata1.setDirection(messageMetadata.getDirection());
        messageMetadata1.setQualityOfService(messageMetadata.getQualityOfService());
        messageMetadata1.setStartTime(messageMetadata.getStartTime());
        messageMetadata1.setStatus(messageMetadata.getStatus());
        messageMetadata1.setMonitoringUrl(messageMetadata.getMonitoringUrl());
        messageMetadata1.setTimesFailed(messageMetadata.getTimesFailed());
        messageMetadata1.setFromParty(messageMetadata.getFromParty());
        messageMetadata1.setFromService(messageMetadata.getFromService());
        messageMetadata1.setInterfaceName(messageMetadata.getInterfaceName());
        messageMetadata1.setInterfaceNamespace(messageMetadata.getInterfaceNamespace());
        messageMetadata1.setToParty(messageMetadata.getToParty());
        messageMetadata1.setToService(messageMetadata.getToService());
        messageMetadata1.setRestartable(messageMetadata.isRestartable());
        messageMetadata1.setCancelable(messageMetadata.isCancelable());
        messageMetadata1.setPayloadAttachmentId(messageMetadata.getPayloadAttachmentId());

        return messageMetadata1;
    }

    /**
     * Name and value are copied unchanged, and a null header gives null.
     */
    protected CpiAlert.CpiCustomHeaderDto cpiCustomHeaderToCpiCustomHeaderDto(CpiCustomHeader cpiCustomHeader) {
        if (cpiCustomHeader == null) {
            return null;
        }

        CpiAlert.CpiCustomHeaderDto cpiCustomHeaderDto = new CpiAlert.CpiCustomHeaderDto();

        cpiCustomHeaderDto.setName(cpiCustomHeader.getName());
        cpiCustomHeaderDto.setValue(cpiCustomHeader.getValue());

        return cpiCustomHeaderDto;
    }

    /**
     * Preserves header order and count, including null entries, which stay null in the result.
     */
    protected List<CpiAlert.CpiCustomHeaderDto> cpiCustomHeaderListToCpiCustomHeaderDtoList(List<CpiCustomHeader> list) {
        if (list == null) {
            return null;
        }

        List<CpiAlert.CpiCustomHeaderDto> list1 = new ArrayList<CpiAlert.CpiCustomHeaderDto>(list.size());
        for (CpiCustomHeader cpiCustomHeader : list) {
            list1.add(cpiCustomHeaderToCpiCustomHeaderDto(cpiCustomHeader));
        }

        return list1;
    }

    /**
     * Rebuilds the CPI message block: log window, status, application message id and type, sender,
     * receiver, restart data and custom headers.
     */
    protected CpiAlert.MessageMetadata cpiMessageMetadataToMessageMetadata(CpiAlertMetadata.MessageMetadata messageMetadata) {
        if (messageMetadata == null) {
            return null;
        }

        CpiAlert.MessageMetadata messageMetadata1 = new CpiAlert.MessageMetadata();

        // The alternate web link is the only field not copied verbatim. It is passed through
        // escapeAlternateWebLink, which is inherited from AlertExportMapper.
        messageMetadata1.setAlternateWebLink(escapeAlternateWebLink(messageMetadata.getAlternateWebLink()));
        messageMetadata1.setMessageId(messageMetadata.getMessageId());
        messageMetadata1.setLastErrorModelStepId(messageMetadata.getLastErrorModelStepId());
        messageMetadata1.setStatus(messageMetadata.getStatus());
        messageMetadata1.setCustomStatus(messageMetadata.getCustomStatus());
        messageMetadata1.setLogLevel(messageMetadata.getLogLevel());
        messageMetadata1.setLogStart(messageMetadata.getLogStart());
        messageMetadata1.setLogEnd(messageMetadata.getLogEnd());
        messageMetadata1.setApplicationMessageId(messageMetadata.getApplicationMessageId());
        messageMetadata1.setApplicationMessageType(messageMetadata.getApplicationMessageType());
        messageMetadata1.setSender(messageMetadata.getSender());
        messageMetadata1.setReceiver(messageMetadata.getReceiver());
        messageMetadata1.setRestartable(messageMetadata.isRestartable());
        messageMetadata1.setRestartPayloadAttachmentId(messageMetadata.getRestartPayloadAttachmentId());
        messageMetadata1.setFirstLoggedPayloadAttachmentId(messageMetadata.getFirstLoggedPayloadAttachmentId());
        // Custom headers are converted one by one, and a null header list stays null.
        messageMetadata1.setCustomHeaders(cpiCustomHeaderListToCpiCustomHeaderDtoList(messageMetadata.getCustomHeaders()));

        return messageMetadata1;
    }

    /**
     * Copies the integration flow and package technical and displayed names, the flow version and
     * the related integration object id into a new CPI scenario block.
     */
    protected CpiAlert.ScenarioMetadata cpiScenarioMetadataToScenarioMetadata(CpiAlertMetadata.ScenarioMetadata scenarioMetadata) {
        if (scenarioMetadata == null) {
            return null;
        }

        CpiAlert.ScenarioMetadata scenarioMetadata1 = new CpiAlert.ScenarioMetadata();

        scenarioMetadata1.setIntegrationFlowName(scenarioMetadata.getIntegrationFlowName());
        scenarioMetadata1.setIntegrationFlowDisplayedName(scenarioMetadata.getIntegrationFlowDisplayedName());
        scenarioMetadata1.setIntegrationFlowVersion(scenarioMetadata.getIntegrationFlowVersion());
        scenarioMetadata1.setIntegrationPackageName(scenarioMetadata.getIntegrationPackageName());
        scenarioMetadata1.setIntegrationPackageDisplayedName(scenarioMetadata.getIntegrationPackageDisplayedName());
        scenarioMetadata1.setRelatedIntegrationObjectId(scenarioMetadata.getRelatedIntegrationObjectId());

        return scenarioMetadata1;
    }
}
