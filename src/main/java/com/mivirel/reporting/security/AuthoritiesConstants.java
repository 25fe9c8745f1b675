/*
 * Holds the authority names and the root menu name as string constants; the private constructor
 * blocks instantiation.
 */
package com.mivirel.reporting.security;

/**
 * Constants for Spring Security authorities.
 */
public final class AuthoritiesConstants {

    public static final String ADMIN_ROLE = "ORBIT ADMIN ROLE";
    public static final String USER_ROLE = "ORBIT USER ROLE";
    public static final String ANONYMOUS = "ANONYMOUS";
    public static final String ROOT_MENU_NAME = "ROOT";

    private AuthoritiesConstants() {
    }
}
