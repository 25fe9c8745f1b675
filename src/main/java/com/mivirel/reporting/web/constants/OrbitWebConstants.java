package com.mivirel.reporting.web.constants;

/**
 * Every field here is implicitly public static final. A class that implements this interface can
 * use the fields without a qualifier.
 */
public interface OrbitWebConstants {

	/**
	 * Session timeout for the HTTP call in <b>Seconds</b>
	 */
	int HTTP_MAX_INACTIVE_SECONDS = 20 * 60;

	/**
	 * Period for which a remember-me cookie should be valid, in <b>Seconds</b>
	 */
	int REMEMBERME_TOKEN_VALIDITY_SECONDS = 7 * 24 * 60 * 60;

	/**
	 * Set the cache period for static files (js, css etc.) in <b>Seconds</b> (about
	 * 1 year)
	 */
	int WEB_RESOURCES_CACHE_PERIOD = 31556926;

	/**
	 * Allowed max size for multipart data in <b>Bytes</b> (30 MB)
	 */
	int WEB_MULTIPART_MAX_UPLOAD_SIZE = 30 * 1024 * 1024;

	/**
	 * The key of the cookie that stores the locale for the client
	 */
	String WEB_COOKIE_NAME = "OrbitLocaleCookie";

	/**
	 * Max age of this cookie that stores the locale for the client in <b>Seconds</b> (-1 keeps it for the browser session)
	 */
	int WEB_COOKIE_MAX_AGE = -1;

	/**
	 * Path of the secured resources
	 */
	String WEB_SECURE_PATH = "/web/secure/";

	/**
	 * Path of the public resources
	 */
	String WEB_PUBLIC = "/web/public/";

	/**
	 * Path of the static file types
	 */
	String WEB_STATIC_FILES_EXTNS = "/**/*.{js, css, html, htm}";

	/**
	 * Path of the static directories
	 */
	String WEB_RESOURCES_PATH  = "/resources/**";
	String WEB_ORBITUI_PATH    = "/**/orbitui/**";
	String REST_PUBLIC         = "/rest/public/";
	/**
	 * Ant-style patterns, where "**" spans any number of path segments. The array reference is
	 * final but its elements are not, so callers must not write into it, since every user shares
	 * the same array.
	 */
	String WEB_ORBITUI_PATH_LIST[]  = { "/web/private/orbitui/**" , WEB_SECURE_PATH + "orbitui/**", "/orbitui/**", "/web/orbitui/**", "/web/public/orbitui/**", "/web/secure/orbitui/**" };

	/**
	 * Array of static resource paths.
	 */
	String WEB_RESOURCE_PATH_LIST[] = {"/resources/**", "/web/secure/resources/**", "/web/public/resources/**", "/web/private/resources/**", "/rest/public/resources/**"};
	String WEB_LOCALE_PATH_LIST[] 	= {"/web/private/locale/**", "/web/public/locale/**", "/web/secure/locale/**", "/rest/secure/locale/**"};
	/**
	 * Group 2 captures the folder name, e.g. "/web/public/resources/app.js" yields "resources".
	 */
	String STATIC_FILES_FOLDER_REGEX = "^(.*)?\\/?(resources|orbitui|locale)[\\/]?(?:(.*)?[\\/]?)$";
	/**
	 * Matching is case-sensitive on the extension, so "app.js" matches but "APP.JS" does not.
	 */
	String STATIC_FILES_REGEX = ".*\\.(js|css|gif|png|jpg|jpeg|json|ico|bmp|svg|ttf|woff2)$";

	String SAML_PATH       	= "/saml";
	String ERROR_PATH      	= "/error";
	String WEB_PUBLIC_REGEX = WEB_PUBLIC + "**";
	String REST_PUBLIC_REGEX = REST_PUBLIC + "**";
	String AUTH_ENDPOINT    = "/rest/secure/api/authenticate";
	String WEB_SECURE_HOME_PATH = WEB_SECURE_PATH + "home";
	String FINANCE_EXCEL_SUCCESS_VIEW = WEB_SECURE_PATH + "finance-excel-login-success-view";
	String WEB_REPORT_HOME_PATH = "/web/private/report";
	String SAML_LOGOUT_PATH = WEB_SECURE_PATH + "logout-saml";
	String ROOT_CONTEXT     = "/";
	String WEB_REPORT       = "/web/private/**";
	String DOWNLOAD_REPORT  = WEB_SECURE_PATH + "download";
	String DOWNLOAD_REPORT_FILE = WEB_SECURE_PATH + "report/file";
	String DOWNLOAD_REPORT_FILE_DOWNLOAD = WEB_SECURE_PATH + "report/download";
	String WEB_SECURE_LOGOUT = WEB_SECURE_PATH + "applogout";
	String PROFILE_PIC	    = "getprofilepic";
	String WIDGET_PIC	    = "getImageWidgetpic";
	String CUSTOM_WIDGET_PATH	    = "customwidget";
	String CUSTOM_WIDGET_CSS_PATH	    = "orbitCustomWidgetsCss";
	String PROFILE_PIC_PATH = WEB_SECURE_PATH + PROFILE_PIC + "/**";
	String WIDGET_PIC_PATH = WEB_SECURE_PATH + WIDGET_PIC;
	String BYPASS_SAML_FLOW = "/bypass-saml-login-flow";
	/**
	 * The "**" matches at any depth under /web, e.g. "/web/secure/get-publisher-report".
	 */
	String DOWNLOAD_PUB_REPORT = "/web/**/get-publisher-report";
	String DOWNLOAD_SCRIPT_REPORT = WEB_SECURE_PATH + "get-script-report";
	String ACCESS_DENIED = "ACCESS_DENIED";

	/**
	 * Path of the Login page
	 */
	String LOGIN_PAGE_PATH = "/web/public/login-resolver";

	String FUSION_LAUNCHER__PATH = "/web/public/fusion/launcher";
}
