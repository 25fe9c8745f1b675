/*
 * Jackson-bound result of a verification call. success and hostname are filled from the JSON
 * answer by name, and the two renamed fields by their JSON keys; any other keys are ignored rather
 * than failing the read.
 */
package com.mivirel.reporting.web.security.recaptcha.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the reCAPTCHA siteverify call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaptchaServiceResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so an answer without this key reads as false.
     */
    private boolean success;

    /**
     * The timestamp is kept as the raw JSON string and is never parsed.
     */
    @JsonProperty("challenge_ts")
    private String challengeTs;

    private String hostname;

    /**
     * The JSON key holds a hyphen, so it needs an explicit name; the list stays null when the
     * answer has no error codes.
     */
    @JsonProperty("error-codes")
    private List<String> errorCodes;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getChallengeTs() {
        return challengeTs;
    }

    public void setChallengeTs(String challengeTs) {
        this.challengeTs = challengeTs;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public List<String> getErrorCodes() {
        return errorCodes;
    }

    public void setErrorCodes(List<String> errorCodes) {
        this.errorCodes = errorCodes;
    }

    @Override
    public String toString() {
        return "CaptchaServiceResponse [success=" + success + ", challengeTs=" + challengeTs + ", hostname=" + hostname
                + ", errorCodes=" + errorCodes + "]";
    }
}
