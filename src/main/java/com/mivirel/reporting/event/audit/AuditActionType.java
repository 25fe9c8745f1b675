/*
 * Categories of audited action, stored on each AuditEvent and returned by getAction.
 */
package com.mivirel.reporting.event.audit;

public enum AuditActionType {
    /**
     * Constant order fixes the ordinal() and compareTo results, so reordering changes any value
     * derived from them.
     */
    OTHER,
    AUTHENTICATION,
    USER,
    USER_ROLE,
    USER_GROUP,
    ROLE,
    ROLE_GROUP,
    GROUP,
    PERMISSION,
    AUTHORITY,
    BUSINESS_UNIT,
    LICENSE,
    EBS_AUTHENTICATION,
    PEOPLESOFT_AUTHENTICATION,
    SAML_AUTHENTICATION,
    FINANCECUBE,
    FINANCECUBE_BATCH,
    REPORT,
    DOMAIN,
    GENERATE_LINKS,
    JOB,
    METAOBJECT,
    FAVORITE_REPORT,
    REPORT_FOLDER,
    DATASOURCE,
    DATASET,
    SCHEDULE,
    HOME,
    COLL_THREAD,
    COLL_THREAD_POST,
    COLL_THREAD_STATUS,
    COLL_USER, // Collaboration
    SNAPSHOT,
    EXTERNAL_PLUGIN,
    DOWNLOAD_LOG,
    EXTERNAL_PLUGIN_JOB,
    SYSTEM_PREFS,
    DELIVERY_CHANNEL,
    DIAGNOSTICS,
    LABELS,
    APPLICATION
}
