/*
 * Holds the sender, receiver and AS2 functional-acknowledgement communication settings of a
 * business entity, and checks them through four validation methods. Each method reports every
 * unmet rule to the supplied Validator, which is typed with IllegalArgumentException. The sender
 * and receiver checks always require a non-blank adapter type, communication name and alias
 * prefix. Their further rules depend on the exact adapter type string and, where a
 * TrackedObjectType is passed, on its partner-profile or company/subsidiary category. The methods
 * only read the fields, so callers may run them in any combination or order.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.Strings;

@Getter
@Setter
@ToString
public class CommunicationsParametersDto {
    private String senderAdapterType;
    private String senderCommunicationName;
    private String senderCommunicationAliasPrefix;
    private String senderAs2PartnerId;
    private String senderAs2UserNameForSecurityCorrelation;
    private String senderAs2UserNameForBtpAuthentication;

    private String receiverAdapterType;
    private String receiverCommunicationName;
    private String receiverCommunicationAliasPrefix;
    private String receiverProcessDirectUrl;

    private String as2FunctionalAcknowledgementsSenderName;
    private String as2FunctionalAcknowledgementsSenderAlias;

    public void validateSenderSide(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        validator.requireStringIsNotBlank(senderAdapterType, "senderAdapterType must be defined");
        validator.requireStringIsNotBlank(senderCommunicationName, "senderCommunicationName must be defined");
        validator.requireStringIsNotBlank(senderCommunicationAliasPrefix, "senderCommunicationAliasPrefix must be defined");
        // The adapter type must equal "AS2" exactly, with the same case. A null ID fails before
        // the regex runs. The pattern accepts 1 to 60 characters from the listed set, so
        // "acme.edi@hub-1" passes while "acme edi" fails on its space.
        if (TrackedObjectType.isTpmPartnerProfileType(trackedObjectType) && "AS2".equals(senderAdapterType)) {
            validator.requireConditionIsMet(
                () -> senderAs2PartnerId != null && senderAs2PartnerId.matches("^[A-Za-z0-9._~@\\-]{1,60}$"),
                "AS2 Partner ID must contain characters from [A-Za-z0-9._~@-] and should be less than 60 characters in length"
            );
        }
        // For a company or subsidiary with an AS2 sender, only the BTP authentication user name is
        // required here. Its comparison with the security-correlation name is done in
        // validateSenderAs2UserNameParameters.
        if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType) && "AS2".equals(senderAdapterType)) {
            validator.requireStringIsNotBlank(senderAs2UserNameForBtpAuthentication, "senderAs2UserNameForBtpAuthentication must be defined");
        }
    }

    public void validateReceiverSide(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(receiverAdapterType, "receiverAdapterType must be defined");
        validator.requireStringIsNotBlank(receiverCommunicationName, "receiverCommunicationName must be defined");
        validator.requireStringIsNotBlank(receiverCommunicationAliasPrefix, "receiverCommunicationAliasPrefix must be defined");
        // Only the exact value "Process_Direct" makes the URL mandatory. Any other receiver
        // adapter type leaves the URL optional.
        if ("Process_Direct".equals(receiverAdapterType)) {
            validator.requireStringIsNotBlank(receiverProcessDirectUrl, "receiverProcessDirectUrl must be defined");
        }
    }

    /**
     * Unlike validateSenderSide, this check ignores the adapter type. It does nothing for object
     * types outside company or subsidiary.
     */
    public void validateSenderAs2UserNameParameters(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
            validator.requireStringIsNotBlank(senderAs2UserNameForBtpAuthentication, "senderAs2UserNameForBtpAuthentication must be defined");
            validator.requireStringIsNotBlank(senderAs2UserNameForSecurityCorrelation, "senderAs2UserNameForSecurityCorrelation must be defined");
            // Strings.CI compares without regard to case. For example, "Partner1" and "partner1"
            // count as identical and fail this rule.
            validator.requireConditionIsMet(
                () -> !Strings.CI.equals(senderAs2UserNameForBtpAuthentication, senderAs2UserNameForSecurityCorrelation),
                "User Name for BTP authentication and AS2 Name for security correlation must be different. "
                    + "Using identical values causes a conflict in SAP TPM security profile configuration."
            );
        }
    }

    /**
     * Object types outside company or subsidiary skip both acknowledgement checks entirely.
     */
    public void validateAs2FunctionalAcknowledgementsParameters(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
            validator.requireStringIsNotBlank(
                as2FunctionalAcknowledgementsSenderName, "as2FunctionalAcknowledgementsSenderName must be defined"
            );
            validator.requireStringIsNotBlank(
                as2FunctionalAcknowledgementsSenderAlias, "as2FunctionalAcknowledgementsSenderAlias must be defined"
            );
        }
    }

}
