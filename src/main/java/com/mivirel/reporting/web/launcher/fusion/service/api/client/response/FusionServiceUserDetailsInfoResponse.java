/*
 * Jackson binds the SCIM user JSON into this bean and its nested Name and Email classes.
 * Properties not declared here are skipped rather than failing the read, on the outer object and
 * on both nested ones. Properties that are absent leave their fields null, except primary, which
 * stays false.
 */
package com.mivirel.reporting.web.launcher.fusion.service.api.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * The Fusion SCIM user (/hcmRestApi/scim/Users/{guid}): id, user name, name and e-mails.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FusionServiceUserDetailsInfoResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String userName;
    private Name name;
    /**
     * One entry per e-mail in the response, in the order given. Nothing here chooses among them,
     * so code needing one address must pick, for example by isPrimary or type; an absent emails
     * array leaves this null.
     */
    private List<Email> emails;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }

    @Override
    public String toString() {
        // Prints only id and user name, so logging the object leaves out the person's given and
        // family names and e-mail addresses.
        return "FusionServiceUserDetailsInfoResponse [id=" + id + ", userName=" + userName + "]";
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Name implements Serializable {

        private static final long serialVersionUID = 1L;

        private String givenName;
        private String familyName;

        public String getGivenName() {
            return givenName;
        }

        public void setGivenName(String givenName) {
            this.givenName = givenName;
        }

        public String getFamilyName() {
            return familyName;
        }

        public void setFamilyName(String familyName) {
            this.familyName = familyName;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Email implements Serializable {

        private static final long serialVersionUID = 1L;

        private String value;
        private String type;
        /**
         * A primitive boolean, so an e-mail without a primary property reads as false, never null.
         * Jackson maps the JSON property primary through isPrimary and setPrimary.
         */
        private boolean primary;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }
    }
}
