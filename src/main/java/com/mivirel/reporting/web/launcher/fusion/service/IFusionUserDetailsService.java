/*
 * Contract used by the launcher controller: getFusionUserDetails fetches the remote user record,
 * and initializeFusionSession verifies and provisions the user, returning whether the launch may
 * proceed.
 */
package com.mivirel.reporting.web.launcher.fusion.service;

import com.mivirel.reporting.web.launcher.fusion.exception.FusionUserDetailsServiceException;
import com.mivirel.reporting.web.launcher.fusion.service.api.client.response.FusionServiceUserDetailsInfoResponse;

public interface IFusionUserDetailsService {
    FusionServiceUserDetailsInfoResponse getFusionUserDetails(final String url, final String token, final String username) throws FusionUserDetailsServiceException;
    boolean initializeFusionSession(String tenant, String token, String username) throws FusionUserDetailsServiceException;
}
