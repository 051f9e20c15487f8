package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"password", "deserializedAdditionalData"})
public class User extends AuthorizedUser {

    public static final String PASSWORD_STUB = "SECURED";

    private String email;
    private String password;
    private boolean active;
    private boolean passwordChangeRequired;
    private List<String> userRoles = new ArrayList<>();
        private String additionalData;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    /**
     * A user logs in with the e-mail, so the e-mail is the technical id.
     */
    @Override
    public String getTechnicalId() {
        return email;
    }

    /**
     * @return the notification address from the additional data, or the login e-mail
     */
    @JsonIgnore
    public String getEmailForNotification() {
        return StringUtils.defaultIfBlank(getDeserializedAdditionalData().getEmailForNotification(), email);
    }

    public static void replacePasswordByStub(User user) {
        if (user != null && user.getPassword() != null) {
            user.setPassword(PASSWORD_STUB);
        }
    }

    public static void replacePasswordByStub(List<User> users) {
        if (users != null) {
            users.forEach(User::replacePasswordByStub);
        }
    }
    
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private String emailForNotification;
        /**
         * SAP user names (e.g. of CPI or PI/PO changes) that belong to this user.
         */
        private List<String> mappedSapUserNames = new ArrayList<>();
    }
}
