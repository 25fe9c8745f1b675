package com.mivirel.reporting.web.constants;

/**
 * Holds the string ids for menus and the actions under them. A check sees only the string value,
 * never the field name, and a few values differ from their field names, so compare against the
 * constant rather than retyping the text.
 */
public final class OrbitMenuPermissionConstants {

    /**
     * Throws rather than only being private, so even a reflective call cannot create an instance
     * of a class that holds only static fields.
     */
    private OrbitMenuPermissionConstants() {
        throw new IllegalStateException("Constants class!");
    }

    /**
     * Top-level menu ids. Most action ids below end with the singular or plural of their menu,
     * e.g. CREATE_ROLE under ROLES or SAVE_USER under USERS.
     */
    public static final String HOME = "HOME";
    public static final String REPORTS_EXPLORER = "REPORTS_EXPLORER";
    public static final String DATASETS = "DATASETS";
    public static final String BUSINESS_UNITS = "BUSINESS_UNITS";

    // security menu ids

    /**
     * This menu permission to access Users management all the below categories
     * belong to USERS management
     */
    public static final String USERS = "USERS";

    /**
     * This menu permission to access user groups management
     */
    public static final String GROUPS = "GROUPS";

    /**
     * This menu permission to access Roles management
     */
    public static final String ROLES = "ROLES";

    /**
     * This menu permission to access permissions management
     */
    public static final String PERMISSIONS = "PERMISSIONS";

    /**
     * This menu permission to access settings management all the below categories
     * belong to SETTINGS management
     */
    public static final String SETTINGS = "SETTINGS";

    /**
     * This menu permission to access domains management
     */
    public static final String DOMAINS = "DOMAINS";

    /**
     * This menu permission to access datasources management
     */
    public static final String DATASOURCES = "DATASOURCES";

    /**
     * This menu permission to access security management all the below categories
     * belong to SECURITY management
     */
    public static final String SECURITY = "SECURITY";

    /**
     * This menu permission to access authorities management
     */
    public static final String AUTHORITIES = "AUTHORITIES";

    /**
     * This menu permission to access meta objects management
     */
    public static final String METAOBJECTS = "METAOBJECTS";

    // process menu id
    public static final String PROCESSES = "PROCESSES";

    // report statistics menu ids
    public static final String REPORTSTATISTICS = "REPORTSTATISTICS";

    /**
     * This menu permission to access Reports Oauth tokens management
     */
    public static final String REPORT_TOKENS = "REPORT_TOKENS";

    /**
     * This menu permission to access jobs management
     */
    public static final String JOBS = "JOBS";

    /**
     * Top-level menu ids for threads, snapshots, nodes, finance cubes, external plugins and
     * maintenance. Their action ids appear further down.
     */
    public static final String THREADS = "THREADS";

    public static final String SNAPSHOTS = "SNAPSHOTS";

    public static final String NODES = "NODES";

    public static final String FINANCE_CUBE = "FINANCE_CUBE";

    public static final String EXTERNAL_PLUGIN = "EXTERNAL_PLUGIN";

    public static final String MAINTENANCE = "MAINTENANCE";

    /*
     * User menu permissions
     */
    public static final String CREATE_USER = "CREATE_USER";
    public static final String SAVE_USER = "SAVE_USER";
    /*
     * Domain menu permission
     */
    public static final String CREATE_DOMAIN = "CREATE_DOMAIN";
    public static final String SAVE_DOMAIN = "SAVE_DOMAIN";

    public static final String IMPORT_DOMAIN = "IMPORT_DOMAIN";

    /**
     * Ends in DATASOURCES, so it follows the DATASOURCES menu even though it sits next to the
     * domain ids.
     */
    public static final String CREATE_DATASOURCES = "CREATE_DATASOURCES";
    /*
     * Authorities menu permission
     */
    public static final String CREATE_AUTHORITIES = "CREATE_AUTHORITIES";

    public static final String UPDATE_AUTHORITIES = "UPDATE_AUTHORITIES";

    public static final String DELETE_AUTHORITIES = "DELETE_AUTHORITIES";

    public static final String IMPORT_AUTHORITIES = "IMPORT_AUTHORITIES";

    public static final String SYNC_AUTHORITIES = "SYNC_AUTHORITIES";

    /**
     * This menu is used to save permission against object
     */
    public static final String SAVE_PERMISSION = "SAVE_PERMISSION";

    /**
     * Allow user to create/edit/clone report from Report Explorer
     */
    public static final String CREATEDATAREPORT_REPORTS = "CREATEDATAREPORT_REPORTS";

    /**
     * Allow user to share Report with others
     */
    public static final String SHARE_REPORTS = "SHARE_REPORTS";
    /**
     * These user and role action ids are kept apart from CREATE_USER and SAVE_USER above. The
     * suffix, not the position in this file, shows which menu an id belongs to.
     */
    public static final String UPDATE_USER = "UPDATE_USER";
    public static final String RESETPASSWORD_USER = "RESETPASSWORD_USER";
    public static final String ACTIVATE_DEACTIVATE_USER = "ACTIVATE_DEACTIVATE_USER";
    public static final String CREATE_ROLE = "CREATE_ROLE";
    public static final String SAVE_ROLE = "SAVE_ROLE";
    public static final String UPDATE_ROLE = "UPDATE_ROLE";
    public static final String PERMISSIONS_ROLE = "PERMISSIONS_ROLE";

    /**
     * Allow user to access All Processes
     */
    public static final String ALLPROCESSESACCESS_PROCESSES = "ALLPROCESSESACCESS_PROCESSES";

    /**
     * Allow user to access All Report Statistics
     */
    public static final String ALLREPORTSTATISTICSACCESS_REPORTSTATS = "ALLREPORTSTATISTICSACCESS_REPORTSTATS";

    /**
     * Allow user to access Excel Edge
     */
    public static final String EXCELEDGE_SETTINGS = "EXCELEDGE_SETTINGS";

    /**
     * Allow user to access Test Query Results in Domain
     */
    public static final String SHOWTESTQUERYRESULTS_DOMAIN = "SHOWTESTQUERYRESULTS_DOMAIN";

    /**
     * Create Analysis
     */
    public static final String CREATEANALYSIS_REPORTS = "CREATEANALYSIS_REPORTS";

    /**
     * Create Dashboard
     */
    public static final String CREATEDASHBOARD_REPORTS = "CREATEDASHBOARD_REPORTS";

    /**
     * Generate Public Report Link
     */
    public static final String GENERATE_PUBLIC_REPORT_LINK = "GENERATE_PUBLIC_REPORT_LINK";

    /**
     * Create Publisher Report
     */
    public static final String CREATE_PUBLISHER_REPORT = "CREATE_PUBLISHER_REPORT";
    /**
     * Create Script Report
     */
    public static final String CREATE_SCRIPT_REPORT = "CREATE_SCRIPT_REPORT";
    /**
     * Allow to access Emails to other domain processes
     */
    public static final String ALLOW_EMAILS_TO_OTHER_DOMAIN_PROCESSES = "ALLOW_EMAILS_TO_OTHER_DOMAIN_PROCESSES";

    /**
     * Access Query Settings
     */
    public static final String QUERY_SETTINGS_REPORTS = "QUERY_SETTINGS_REPORTS";

    /**
     * All Access tokens
     */
    public static final String ALL_ACCESS_TOKENS_ACCESS_ACCESSTOKENS = "ALL_ACCESS_TOKENS_ACCESS_ACCESSTOKENS";

    /**
     * This menu permission to delete users
     */
    public static final String DELETE_USER = "DELETE_USER";

    /**
     * This menu permission to delete roles
     */
    public static final String DELETE_ROLE = "DELETE_ROLE";

    /**
     * This menu permission for REST Service to Import Legacy Reports to Orbit Reports
     */
    public static final String IMPORT_ORACLE_REPORTS = "IMPORT_ORACLE_REPORTS";
    /**
     * Create Custom Report
     */
    public static final String CREATE_CUSTOM_REPORT = "CREATE_CUSTOM_REPORT";
    /**
     * A dataset action, tied to the DATASETS menu by its suffix.
     */
    public static final String CREATE_FROM_QUERY_DATASETS = "CREATE_FROM_QUERY_DATASETS";

    // Collaboration Threads
    public static final String CREATE_THREAD = "CREATE_THREAD";

    public static final String PURGE_THREAD = "PURGE_THREAD";

    public static final String UPDATE_THREAD = "UPDATE_THREAD";

    public static final String ATTACH_SNAPSHOT_THREAD = "ATTACH_SNAPSHOT_THREAD";

    public static final String MANAGE_COLLABORATION_USERS_THREAD = "MANAGE_COLLABORATION_USERS_THREAD";

    public static final String VIEW_COLLABORATION_THREADS_THREAD = "VIEW_COLLABORATION_THREADS_THREAD";

    public static final String LOCK_UNLOCK_THREAD = "LOCK_UNLOCK_THREAD";

    // SNAPSHOTS

    public static final String CREATE_SNAPSHOT = "CREATE_SNAPSHOT";

    public static final String VIEW_SNAPSHOT = "VIEW_SNAPSHOT";

    public static final String REMOVE_SNAPSHOT = "REMOVE_SNAPSHOT";

    /**
     * Ends in THREAD even though it sits among the snapshot ids.
     */
    public static final String ASSOCIATION_OF_THREAD = "ASSOCIATION_OF_THREAD";

    public static final String ANNOTATION_MANAGEMENT_SNAPSHOT = "ANNOTATION_MANAGEMENT_SNAPSHOT";

    public static final String ANNOTATION_OF_SNAPSHOT_ANNOTATION_TOOL = "ANNOTATION_OF_SNAPSHOT_ANNOTATION_TOOL";

    // Scheduler / Jobs
    public static final String CREATE_JOB = "CREATE_JOB";

    // Advanced reports
    public static final String PRE_EXECUTE_BLOCK_REPORTS = "PRE_EXECUTE_BLOCK_REPORTS";

    /**
     * These advanced report actions carry the REPORTS suffix, the same as Report Explorer actions
     * such as SHARE_REPORTS.
     */
    public static final String DELIVERY_PLANS_REPORTS = "DELIVERY_PLANS_REPORTS";

    public static final String MORE_WIDGETS_REPORTS = "MORE_WIDGETS_REPORTS";

    public static final String EDIT_CUSTOM_WIDGETS_REPORTS = "EDIT_CUSTOM_WIDGETS_REPORTS";

    public static final String DELETE_CUSTOM_WIDGETS_REPORTS = "DELETE_CUSTOM_WIDGETS_REPORTS";

    public static final String DOWNLOAD_CUSTOM_WIDGETS_REPORTS = "DOWNLOAD_CUSTOM_WIDGETS_REPORTS";

    /**
     * The voting ids carry no menu suffix, so their menu cannot be read from the value.
     */
    public static final String CREATE_VOTING_CONFIGURATION = "CREATE_VOTING_CONFIGURATION";

    public static final String CREATE_VOTING_REQUEST = "CREATE_VOTING_REQUEST";

    public static final String CASTING_VOTE = "CASTING_VOTE";

    public static final String VIEW_VOTING_SUMMARY = "VIEW_VOTING_SUMMARY";

    public static final String ADD_THREAD_POST = "ADD_THREAD_POST";

    public static final String ADD_REPLY = "ADD_REPLY";

    public static final String ASSOCIATION_OF_SNAPSHOT = "ASSOCIATION_OF_SNAPSHOT";

    public static final String ATTACH_DOCUMENT = "ATTACH_DOCUMENT";

    public static final String UPDATE_SNAPSHOT = "UPDATE_SNAPSHOT";

    public static final String REMOVE_THREAD = "REMOVE_THREAD";

    public static final String ARCHIVE_THREAD = "ARCHIVE_THREAD";

    public static final String EMAIL_DELIVERY = "EMAIL_DELIVERY";

    public static final String CREATE_FINANCE_REPORT = "CREATE_FINANCE_REPORT";
    public static final String SHOW_SQL = "SHOW_SQL";

    /**
     * Finance cube actions under FINANCE_CUBE. CREATE_CUBE_BATCH uses CUBE alone rather than the
     * full menu name.
     */
    public static final String CREATE_FINANCE_CUBE = "CREATE_FINANCE_CUBE";
    public static final String EDIT_FINANCE_CUBE = "EDIT_FINANCE_CUBE";
    public static final String DELETE_FINANCE_CUBE = "DELETE_FINANCE_CUBE";
    public static final String SHARE_FINANCE_CUBE = "SHARE_FINANCE_CUBE";
    public static final String CREATE_CUBE_BATCH = "CREATE_CUBE_BATCH";
    /**
     * The value includes the suffix "(EVALUATE_FUNCTION)", parentheses and all, so it does not
     * equal the field name. A stored id must match this full string.
     */
    public static final String ALLOW_DATABASE_FUNCTION_EXPRESSION_BUILDER = "ALLOW_DATABASE_FUNCTION_EXPRESSION_BUILDER(EVALUATE_FUNCTION)";

    public static final String ALLOW_INSIGHTS = "ALLOW_INSIGHTS";
    public static final String SCHEDULING_OPTIONS = "SCHEDULING_OPTIONS";
    
    /**
     * Maintenance sub-ids share a MAINTENANCE_ prefix instead of a suffix. ALLOW_STOP_CLEAR
     * between them has neither.
     */
    public static final String MAINTENANCE_SCHEDULER ="MAINTENANCE_SCHEDULER";
    
    public static final String ALLOW_STOP_CLEAR ="ALLOW_STOP_CLEAR";
    
    public static final String MAINTENANCE_LICENSEINFO ="MAINTENANCE_LICENSEINFO";
    
    public static final String UNAUTHORIZED = "UNAUTHORIZED";
}
