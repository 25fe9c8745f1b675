/*
 * Ext Direct endpoints that read the global preferences and save edited ones. modifyPreferences
 * compares the stored preferences with the edits to build audit contexts, then saves the edits and
 * registers the audit events. Finally it reloads every preference and pushes a key-to-value map
 * into the OrbitPreferences store for the caller's tenant.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.metaobjects.report.Preference;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.event.CommonEventRegister;
import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.build.translator.util.PreferenceAuditUtil;
import com.mivirel.reporting.event.audit.build.util.AuditEventBuilderUtil;
import com.mivirel.reporting.repositories.PreferenceRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;

@Controller("AdminController")
public class AdminController {
    private static final Logger logger = LoggerFactory.getLogger(AdminController.class);

    @Autowired
    private PreferenceRepository preferenceRepository;

    @Autowired
    private CommonEventRegister auditEventRegister;

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<Preference> getGlobalPreferences() {
        logger.debug("Returning global preferences.");

        return new ExtDirectStoreResult<Preference>(preferenceRepository.findAll());
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS)")
    public ExtDirectStoreResult<Preference> modifyPreferences(List<Preference> modifiedPreferences) {
        // Existing values must be read before saveAll so that PreferenceAuditUtil compares old
        // against new; reading them afterwards would see the edits already stored.
        List<Preference> existingPreferences = preferenceRepository.findAll();
        List<EventContext> auditContexts = PreferenceAuditUtil.buildContexts(existingPreferences, modifiedPreferences);
        List<Preference> savedPrefrences = preferenceRepository.saveAll(modifiedPreferences);
        List<EventBuilder<?>> eventBuilders = AuditEventBuilderUtil.prepareAuditEventBuilders(auditContexts);
        auditEventRegister.register(eventBuilders);
        // reload the preferences after the operation
        Map<String, String> prefMap = new HashMap<>();
        // Reloaded after the save so that the map holds every stored value rather than just the
        // modified subset; a repeated key keeps the value of the last preference read.
        existingPreferences = preferenceRepository.findAll();
        for (Preference preference : existingPreferences) {
            prefMap.put(preference.getKey(), preference.getValue());
        }
        Tenant tenant = SecurityUtils.getUserTenant();
        Long tenantId = tenant.getId();
        OrbitPreferences.setPreferencesForTenant(tenantId, prefMap);
        logger.debug("Preferences reloaded for the tenant=>{}", tenantId);

        // Applies only when the user's tenant id equals DEFAULT_TENANT_ID, in which case the same
        // map is stored under that id once more.
        if (tenantId != null && tenantId.equals(SecurityUtils.DEFAULT_TENANT_ID)) {
            OrbitPreferences.setPreferencesForTenant(SecurityUtils.DEFAULT_TENANT_ID, prefMap);
            logger.debug("Preferences reloaded for the tenant=>{}",SecurityUtils.DEFAULT_TENANT_ID);
        }
        return new ExtDirectStoreResult<Preference>(savedPrefrences);

    }
}
