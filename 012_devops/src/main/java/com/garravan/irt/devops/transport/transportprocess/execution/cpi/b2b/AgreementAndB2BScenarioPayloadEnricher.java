/*
 * Rewrites the JSON payloads of a trading partner agreement and its B2B scenarios so that they
 * point at the systems and communication channels chosen for the target landscape purpose. It can
 * also force the payload archiving flags. The systems and channels come from a mutable
 * EnricherParameters bean, and the archiving flags come from an ArchivingOverride. Both are fixed
 * at construction. All changes are made in place on the passed JSONObject trees, and each lookup
 * walks nested "Properties" objects. A missing node along any path simply skips that write, except
 * in the scenario loop described below.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b.ArchivingOverride;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.garravan.integration.tpm.entity.B2BScenarioMetadata.Direction.INBOUND;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_B2B_SCENARIO;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Holds no state beyond the two constructor arguments. One instance can therefore be reused for
 * several payloads that share the same target systems, channels and archiving choice.
 */
@AllArgsConstructor
public class AgreementAndB2BScenarioPayloadEnricher {

    /**
     * Supplies the replacement systems and channels. A null system or an empty channel list means
     * that part of the payload is left unchanged.
     */
    private final EnricherParameters enricherParameters;
    /**
     * Supplies the boolean values written into the sender and receiver ArchivePayload properties.
     */
    private final ArchivingOverride archivingOverride;

    /**
     * The agreement is updated first and then each B2B scenario listed among the child objects.
     * The two steps are independent, so the order has no effect on the result.
     */
    public void updateElementsRelatedToTpmPurpose(
            JSONObject agreementJsonObject,
            JSONObject b2bScenariosJsonObject,
            List<TrackedObject> childObjects
    ) {
        updateElementsRelatedToTpmPurposeInAgreementPayload(agreementJsonObject);
        updateElementsRelatedToTpmPurposeInB2BScenarioPayload(b2bScenariosJsonObject, childObjects);
    }

    /**
     * Every business transaction gets the same sender and receiver archiving values, whatever its
     * scenario. Transactions whose choreography properties cannot be found are skipped, and a
     * payload without "BusinessTransactions" is left as it is.
     */
    public void applyArchivingOverride(JSONObject b2bScenariosJsonObject) {
        JSONArray businessTransactions = b2bScenariosJsonObject.optJSONArray("BusinessTransactions");
        if (businessTransactions == null) {
            return;
        }

        // Entries that are not JSON objects yield null from optJSONObject and are skipped rather
        // than aborting the loop.
        for (int i = 0; i < businessTransactions.length(); i++) {
            JSONObject businessTransaction = businessTransactions.optJSONObject(i);
            if (businessTransaction == null) {
                continue;
            }

            JSONObject choreographyProperties = getChoreographyProperties(businessTransaction);
            if (choreographyProperties == null) {
                continue;
            }

            // ArchivePayload is written only if the SENDER_INTERCHANGE node and its Properties
            // already exist. The key is never created at a new place in the tree.
            Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_INTERCHANGE"))
                    .map(o -> o.optJSONObject("Properties"))
                    .ifPresent(properties -> properties.put("ArchivePayload", archivingOverride.enforceSenderPayloadArchiving()));

            Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_INTERCHANGE"))
                    .map(o -> o.optJSONObject("Properties"))
                    .ifPresent(properties -> properties.put("ArchivePayload", archivingOverride.enforceReceiverPayloadArchiving()));
        }
    }

    /**
     * Only the first activity of a transaction is read. The path is
     * BusinessTransactionActivities[0].ChoreographyProperties.Properties, and null is returned if
     * any step is missing or the activity array is empty.
     */
    private JSONObject getChoreographyProperties(JSONObject businessTransaction) {
        return Optional.ofNullable(businessTransaction.optJSONArray("BusinessTransactionActivities"))
                .filter(arr -> !arr.isEmpty())
                .map(arr -> arr.optJSONObject(0))
                .map(o -> o.optJSONObject("ChoreographyProperties"))
                .map(o -> o.optJSONObject("Properties"))
                .orElse(null);
    }

    private void updateElementsRelatedToTpmPurposeInAgreementPayload(JSONObject agreementJsonObject) {
        com.garravan.integration.tpm.entity.trading.System partnerProfileSystemRelatedToLandscapePurpose =
                enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
        if (partnerProfileSystemRelatedToLandscapePurpose != null) {
            // The partner's system instance is stored under "CommunicationPartnerData" when the
            // agreement is linked with a communication partner, and under "TradingPartnerDetails"
            // otherwise.
            Optional.ofNullable(
                            agreementJsonObject.optJSONObject(enricherParameters.isLinkedWithCommunicationPartner() ? "CommunicationPartnerData" : "TradingPartnerDetails")
                    )
                    .map(o -> o.optJSONObject("IdForSystemInstance"))
                    .map(o -> o.optJSONObject("Properties"))
                    .ifPresent(properties -> {
                        properties.put("Id", partnerProfileSystemRelatedToLandscapePurpose.getId());
                        properties.put("Label_Name", partnerProfileSystemRelatedToLandscapePurpose.getName());
                        properties.put("Label_Purpose", partnerProfileSystemRelatedToLandscapePurpose.getPurpose());
                    });

            // The alias is always written under "TradingPartnerData", whatever the link flag says,
            // and is taken from the same partner system.
            Optional.ofNullable(
                            agreementJsonObject.optJSONObject("TradingPartnerData")
                    )
                    .map(o -> o.optJSONObject("AliasForSystemInstance"))
                    .map(o -> o.optJSONObject("Properties"))
                    .ifPresent(properties -> properties.put("Alias", partnerProfileSystemRelatedToLandscapePurpose.getAlias()));
        }

        com.garravan.integration.tpm.entity.trading.System companyOrSubsidiarySystemRelatedToLandscapePurpose =
                enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
        // The company or subsidiary side is independent of the partner side. Either one can be
        // null while the other is still applied.
        if (companyOrSubsidiarySystemRelatedToLandscapePurpose != null) {
            Optional.ofNullable(
                            agreementJsonObject.optJSONObject("CompanyData")
                    )
                    .map(o -> o.optJSONObject("SystemInstance"))
                    .map(o -> o.optJSONObject("Properties"))
                    .ifPresent(properties -> {
                        properties.put("Id", companyOrSubsidiarySystemRelatedToLandscapePurpose.getId());
                        properties.put("Label_Alias", companyOrSubsidiarySystemRelatedToLandscapePurpose.getAlias());
                        properties.put("Label_Name", companyOrSubsidiarySystemRelatedToLandscapePurpose.getName());
                        properties.put("Label_Purpose", companyOrSubsidiarySystemRelatedToLandscapePurpose.getPurpose());
                    });
        }
    }

    /**
     * Child objects that are not cloud B2B scenarios are ignored. Each remaining scenario is
     * matched to a business transaction by Id, and its sender and receiver systems and channels
     * are replaced according to its direction.
     */
    private void updateElementsRelatedToTpmPurposeInB2BScenarioPayload(JSONObject b2bScenariosJsonObject, List<TrackedObject> childObjects) {
        for (TrackedObject childObject : childObjects) {
            if (childObject.getObjectType() != CLOUD_B2B_SCENARIO) {
                continue;
            }
            // The scenario id is the second "|"-separated part of the tracked object's name. For
            // example, "AGR|S42" gives "S42". A name without "|" throws
            // ArrayIndexOutOfBoundsException.
            String b2bScenarioId = childObject.getName().split("\\|")[1];

            // Unlike applyArchivingOverride, this uses getJSONArray, so a payload without
            // "BusinessTransactions" throws a JSONException here.
            JSONArray businessTransactions = b2bScenariosJsonObject.getJSONArray("BusinessTransactions");

            JSONObject businessTransaction = null;
            // Linear search, and the first transaction whose "Id" equals the scenario id wins.
            // Every entry must be an object with a string "Id", or getJSONObject and getString
            // throw.
            for (int i = 0; i < businessTransactions.length(); i++) {
                JSONObject currentBusinessTransaction = businessTransactions.getJSONObject(i);
                String id = currentBusinessTransaction.getString("Id");
                if (id.equals(b2bScenarioId)) {
                    businessTransaction = currentBusinessTransaction;
                    break;
                }
            }
            if (businessTransaction == null) {
                continue;
            }

            JSONObject choreographyProperties = getChoreographyProperties(businessTransaction);
            if (choreographyProperties == null) {
                return;
            }

            com.garravan.integration.tpm.entity.trading.System newSenderSystem;
            com.garravan.integration.tpm.entity.trading.System newReceiverSystem;

            List<Channel> newSenderChannels;
            List<Channel> newReceiverChannels;

            // For an INBOUND scenario the partner is the sender and the company or subsidiary is
            // the receiver. Every other direction swaps both the systems and the channel lists.
            if (childObject.getDeserializedAdditionalData().getB2bScenarioDirection() == INBOUND) {
                newSenderSystem = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
                newReceiverSystem = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();

                newSenderChannels = enricherParameters.getPartnerProfileChannelsRelatedToLandscapePurpose();
                newReceiverChannels = enricherParameters.getCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose();
            } else {
                newSenderSystem = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
                newReceiverSystem = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();

                newSenderChannels = enricherParameters.getCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose();
                newReceiverChannels = enricherParameters.getPartnerProfileChannelsRelatedToLandscapePurpose();
            }

            // A missing SENDER_SYSTEM node becomes null here, and updateSystemProperties then does
            // nothing.
            JSONObject senderSystemProperties = Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_SYSTEM"))
                    .map(o -> o.optJSONObject("Properties"))
                    .orElse(null);
            updateSystemProperties(senderSystemProperties, newSenderSystem);

            JSONObject receiverSystemProperties = Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_SYSTEM"))
                    .map(o -> o.optJSONObject("Properties"))
                    .orElse(null);
            updateSystemProperties(receiverSystemProperties, newReceiverSystem);

            JSONObject senderAdapterProperties = Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_ADAPTER"))
                    .map(o -> o.optJSONObject("Properties"))
                    .orElse(null);
            updateSenderChannels(senderAdapterProperties, newSenderChannels);

            JSONObject receiverAdapterProperties = Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_ADAPTER"))
                    .map(o -> o.optJSONObject("Properties"))
                    .orElse(null);
            // The receiver adapter also needs the sender channels, because its ACK channel
            // template fields are resolved from the sender side.
            updateReceiverChannels(receiverAdapterProperties, newReceiverChannels, newSenderChannels);
        }
    }

    /**
     * Overwrites id, alias, name label and purpose together, so the four fields always describe a
     * single system. It is used for both the sender and the receiver system, despite the parameter
     * name.
     */
    private void updateSystemProperties(JSONObject systemProperties, com.garravan.integration.tpm.entity.trading.System newSenderSystem) {
        if (systemProperties == null || newSenderSystem == null) {
            return;
        }
        systemProperties.put("SystemInstanceId", newSenderSystem.getId());
        systemProperties.put("SystemInstanceAlias", newSenderSystem.getAlias());
        systemProperties.put("Label_SystemInstanceName", newSenderSystem.getName());
        systemProperties.put("Label_Purpose", newSenderSystem.getPurpose());
    }

    /**
     * Resolves both the main channel template and the functional ACK template from the same sender
     * channel list.
     */
    private void updateSenderChannels(JSONObject adapterProperties, List<Channel> newSenderChannels) {
        updateChannelProperties(
                adapterProperties,
                newSenderChannels,
                new ChannelMapping(
                        "CommunicationChannelTemplateAlias",
                        "CommunicationChannelTemplateId",
                        "Label_CommunicationChannelTemplateName"
                )
        );

        updateChannelProperties(
                adapterProperties,
                newSenderChannels,
                new ChannelMapping(
                        "CCTForSenderFunctionalACKAlias",
                        "CCTForSenderFunctionalACKId",
                        "Label_CCTForSenderFunctionalACKName"
                )
        );
    }

    /**
     * The first two mappings use the receiver channels. The ACK communication channel template is
     * resolved from the sender channels.
     */
    private void updateReceiverChannels(JSONObject adapterProperties, List<Channel> newReceiverChannels, List<Channel> newSenderChannels) {
        updateChannelProperties(
                adapterProperties,
                newReceiverChannels,
                new ChannelMapping(
                        "CommunicationChannelTemplateAlias",
                        "CommunicationChannelTemplateId",
                        "Label_CommunicationChannelTemplateName"
                )
        );

        updateChannelProperties(
                adapterProperties,
                newReceiverChannels,
                new ChannelMapping(
                        "CCTForSenderFunctionalACKAlias",
                        "CCTForSenderFunctionalACKId",
                        "Label_CCTForSenderFunctionalACKName"
                )
        );

        updateChannelProperties(
                adapterProperties,
                newSenderChannels,
                new ChannelMapping(
                        "ACKCommunicationChannelTemplateAlias",
                        "ACKCommunicationChannelTemplateId",
                        "Label_ACKCommunicationChannelTemplateName"
                )
        );
    }

    /**
     * The existing label is the matching key. The first channel whose name equals it supplies the
     * id and alias, and the label is rewritten with that same name. For example, a label "EDI-Out"
     * and a channel named "EDI-Out" produce that channel's id and alias. A blank label or a label
     * with no matching channel leaves the three properties unchanged.
     */
    private void updateChannelProperties(
            JSONObject adapterProperties,
            List<Channel> channels,
            ChannelMapping channelMapping
    ) {
        if (adapterProperties == null || CollectionUtils.isEmpty(channels)) {
            return;
        }
        String labelValue = adapterProperties.optString(channelMapping.labelProperty());
        if (isNotEmpty(labelValue)) {
            for (Channel channel : channels) {
                if (channel.getName().equals(labelValue)) {
                    adapterProperties.put(channelMapping.idProperty(), channel.getId());
                    adapterProperties.put(channelMapping.aliasProperty(), channel.getAlias());
                    adapterProperties.put(channelMapping.labelProperty(), channel.getName());
                    break;
                }
            }
        }
    }

    /**
     * Mutable bean, filled by the caller before the enricher is constructed. Null systems and null
     * or empty channel lists are allowed and disable the matching updates.
     */
    @Getter
    @Setter
    @ToString
    public static class EnricherParameters {
        /**
         * Selects which agreement node receives the partner's system instance.
         */
        private boolean linkedWithCommunicationPartner;

        private com.garravan.integration.tpm.entity.trading.System partnerProfileSystemRelatedToLandscapePurpose;
        private com.garravan.integration.tpm.entity.trading.System companyOrSubsidiarySystemRelatedToLandscapePurpose;

        private List<Channel> partnerProfileChannelsRelatedToLandscapePurpose;
        private List<Channel> companyOrSubsidiaryChannelsRelatedToLandscapePurpose;
    }

    /**
     * Names the three adapter property keys that describe one channel template slot. The label key
     * doubles as the lookup key in updateChannelProperties.
     */
    private record ChannelMapping(
            String aliasProperty,
            String idProperty,
            String labelProperty
    ) {
    }
}
