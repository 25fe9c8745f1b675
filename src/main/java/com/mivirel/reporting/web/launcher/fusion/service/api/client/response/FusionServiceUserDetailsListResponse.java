/*
 * Jackson-mapped body of the user account search. Unknown fields are ignored, and items stays null
 * when the reply has no items field, which the caller checks.
 */
package com.mivirel.reporting.web.launcher.fusion.service.api.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FusionServiceUserDetailsListResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FusionServiceUserDetailsResponse> items;

    public List<FusionServiceUserDetailsResponse> getItems() {
        return items;
    }

    public void setItems(List<FusionServiceUserDetailsResponse> items) {
        this.items = items;
    }
}
