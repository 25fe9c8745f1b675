/*
 * Keeps a preference map (string key to string value) for each tenant in one static synchronized
 * map, and reads typed values for the current user's tenant. setPreferencesForTenant fills the
 * store. getPreference finds the tenant through SecurityUtils and falls back to the default tenant
 * id, and the flag, number and date helpers build on it. They read Y as true, and a missing or
 * unparsable value as false or -1.
 */
package com.mivirel.reporting.web.util;

import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.security.SecurityUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OrbitPreferences {

	public static final String OUTPUT_ZIP = "OUTPUT_ZIP";
	public static final String ROW_LIMIT = "ROW_LIMIT";
	public static final String TIME_OUT = "TIME_OUT";
	public static final String REPORT_STATS_ENABLED = "REPORT_STATS_ENABLED";
	public static final String FORCE_DETAIL_DATA_FOR_PIVOT = "FORCE_DETAIL_DATA_FOR_PIVOT";
	public static final String AUDIT_LEVEL = "AUDIT_LEVEL";
	public static final String REPORT_OUTPUT_FILE_NAME = "REPORT_OUTPUT_FILE_NAME";
	public static final String SCHEDULING_NOTIFY_ME = "SCHEDULING_NOTIFY_ME";
	public static final String SCHEDULING_RUN_IMMEDIATELY = "SCHEDULING_RUN_IMMEDIATELY";
	public static final String NOTIFICATION_IMPORTING_AUTH_USER = "NOTIFICATION_IMPORTING_AUTH_USER";
	public static final String EMAIL_DEFAULT_FROM_ALIAS = "EMAIL_DEFAULT_FROM_ALIAS";
	public static final String SUPPORT_EMAIL = "SUPPORT_EMAIL";
	public static final String EMAIL_SUBJECT_PREFIX = "EMAIL_SUBJECT_PREFIX";
	public static final String DEFAULT_SERVER_DATEFORMAT = "DEFAULT_SERVER_DATEFORMAT";

	public static final int META_DATA_VERSION = 92;
	
	/**
	 * The synchronized wrapper guards single calls only, and the inner maps are stored as passed,
	 * so a caller's later changes to them show through.
	 */
	private static Map<Long, Map<String, String>> preferences = Collections.synchronizedMap(new HashMap<Long, Map<String, String>>());

	private OrbitPreferences() {
		throw new IllegalStateException("Utility class!");
	}
	
	/**
	 * Any exception, including a tenant that has no loaded map, yields null rather than
	 * propagating.
	 */
	public static String getPreference(String preferenceKey) {
		try {
			Long id = SecurityUtils.DEFAULT_TENANT_ID;
			 Tenant userTenant = SecurityUtils.getUserTenant();
			if (null != userTenant)
				id = userTenant.getId();
			return preferences.get(id).get(preferenceKey);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses only the given tenant, with no default fallback; a tenant with no preferences reads as
	 * false.
	 */
	public static boolean defaultZipOutput(Long tenantId) {
		Map<String, String> tenantPreferences = preferences.get(tenantId);
		return null != tenantPreferences && "Y".equals(tenantPreferences.get(OUTPUT_ZIP));
	}

	public static boolean preferencesLoaded(Long tenantId) {
		return preferences.containsKey(tenantId);
	}
	
	public static boolean isReportStatsEnabled(){
		return "Y".equals(getPreference(REPORT_STATS_ENABLED));
	}

	public static void setPreferencesForTenant(Long tenantId, Map<String, String> tenantPreferences) {
		preferences.put(tenantId, tenantPreferences);
	}

	public static int getQueryTimeout() {
		try {
			// A missing value makes parseInt throw, so an absent or non-numeric setting gives -1;
			// a TIME_OUT of 30 gives 30.
			return Integer.parseInt(getPreference(TIME_OUT));
		} catch (Exception e) {
			return -1;
		}
	}

	public static int getMaxRowLimit() {
		try {
			return Integer.parseInt(getPreference(ROW_LIMIT));
		} catch (Exception e) {
			return -1;
		}
	}
	
	public static Map<String, String> getCurrentTenantPreferences() {
		// Requires a user tenant: a null tenant throws here, because there is no default fallback
		// as in getPreference.
		return preferences.get(SecurityUtils.getUserTenant().getId());
	}

	public static Map<String, String> getTenantPreferences(Long tenantId) {
		return preferences.get(tenantId);
	}
	
	public static boolean getScheduleNotifyMe() {
		return "Y".equals(getPreference(SCHEDULING_NOTIFY_ME));
	}

	public static boolean getScheduleRunImmediately() {
		return "Y".equals(getPreference(SCHEDULING_RUN_IMMEDIATELY));
	}

	public static boolean getNotifyImportAuthUser() {
		return "Y".equals(getPreference(NOTIFICATION_IMPORTING_AUTH_USER));
	}

	public static String getDefaultDateString(Date date) {
		String dateFormat = getPreference(DEFAULT_SERVER_DATEFORMAT);
		// A null or empty preference selects the built-in pattern. An invalid non-empty pattern
		// makes SimpleDateFormat throw IllegalArgumentException, which is not caught. A new
		// formatter is built on each call, and a null date formats the current time.
		if (StringUtils.isEmpty(dateFormat))
			dateFormat = "dd-MMM-yyyy HH:mm:ss zZZZ";
		DateFormat generatedDateFormat = new SimpleDateFormat(dateFormat);
		return generatedDateFormat.format((null != date) ? date : new Date());
	}
	
}
