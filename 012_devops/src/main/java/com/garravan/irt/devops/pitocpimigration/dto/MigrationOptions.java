/*
 * Serializable option set describing how a migration runs: profile type, retry type with an
 * optional JMS queue name, sender and partner details, XSLT and file-content conversion modes, and
 * a runtime profile. The constructors that take no retry type set retry to NONE, and the
 * no-argument one also sets the profile to LOCAL_PROCESSES. Lombok adds getters, setters, toString
 * and an all-field constructor.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class MigrationOptions implements Serializable {

    public static final String PIPX01_QUEUE = "PIPX01";
    public static final String PIPQ01_QUEUE = "PIPQ01";

    private ProfileType profileType;
    private RetryType retryType;
    private String jmsQueueName;

    private String senderName;
    private String senderInterface;
    private String partnerId;
    private XsltMode xsltMode;

    private String inboundProcessingQueueName;
    private FileContentConversionMode fileContentConversionMode;

    private String runtimeProfile;

    /**
     * All other fields stay null here, including the conversion mode until its getter first runs.
     */
    public MigrationOptions() {
        this.profileType = ProfileType.LOCAL_PROCESSES;
        this.retryType = RetryType.NONE;
    }

    public MigrationOptions(ProfileType profileType) {
        this.profileType = profileType;
        this.retryType = RetryType.NONE;
    }

    public MigrationOptions(ProfileType profileType, FileContentConversionMode fileContentConversionMode) {
        this.profileType = profileType;
        this.fileContentConversionMode = fileContentConversionMode;
        this.retryType = RetryType.NONE;
    }

    /**
     * Leaves the conversion mode null, so the getter later resolves it to GARRAVAN_CONVERTER.
     */
    public MigrationOptions(ProfileType profileType, RetryType retryType) {
        this.profileType = profileType;
        this.retryType = retryType;
    }

    /**
     * Apart from the all-field constructor, this is the only constructor that sets jmsQueueName;
     * the others leave it null.
     */
    public MigrationOptions(ProfileType profileType, RetryType retryType, String jmsQueueName) {
        this.profileType = profileType;
        this.retryType = retryType;
        this.jmsQueueName = jmsQueueName;
    }


    /**
     * A null mode is replaced by GARRAVAN_CONVERTER on first read and stored.
     */
    public FileContentConversionMode getFileContentConversionMode() {
        if (fileContentConversionMode == null) {
            fileContentConversionMode = FileContentConversionMode.GARRAVAN_CONVERTER;
        }
        return fileContentConversionMode;
    }

    /**
     * NONE is the default from the constructors without a retry argument, and JMS can be given
     * together with a queue name through the three-argument constructor.
     */
    public enum RetryType {
        NONE, JMS
    }
}
