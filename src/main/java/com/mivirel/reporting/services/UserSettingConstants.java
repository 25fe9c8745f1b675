/*
 * String keys of the per-user settings map. UserService.getDefaultSettings fills the first seven
 * with default values, and syncUsers writes the locale under the same key.
 */
package com.mivirel.reporting.services;

public final class UserSettingConstants {

    public static final String LOCALE = "LOCALE";
    public static final String DATE_FORMAT = "DATE_FORMAT";
    public static final String THOUSAND_SEPARATOR = "THOUSAND_SEPARATOR";
    public static final String DECIMAL_SEPARATOR = "DECIMAL_SEPARATOR";
    public static final String NO_OF_DIGITS = "NO_OF_DIGITS";
    public static final String THEME = "THEME";
    public static final String NAVIGATION = "NAVIGATION";
    public static final String DEFAULT_PAGE = "DEFAULT_PAGE";
    public static final String NUMBER_FORMAT = "NUMBER_FORMAT";
    public static final String HOME_WIDGETS = "HOME_WIDGETS";
    public static final String REPORT_WIDGETS = "REPORT_WIDGETS";

    private UserSettingConstants() {
        // The class holds only constants and cannot be instantiated, even through reflection.
        throw new IllegalStateException("Utility class!");
    }
}
