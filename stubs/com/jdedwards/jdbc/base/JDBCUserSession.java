/*
 * Stand-in for the JD Edwards EnterpriseOne JDBj session class (com.jdedwards.jdbc.base.JDBCUserSession), which ships
 * only with a JD Edwards installation. JD Edwards sign-in is an outside sign-in service: this stand-in lets the code
 * run and refuses every sign-in.
 */
package com.jdedwards.jdbc.base;

import com.jdedwards.system.security.SecurityServerResponse;

public final class JDBCUserSession {

    private static final SecurityServer SECURITY_SERVER = new SecurityServer();

    private JDBCUserSession() {
    }

    public static SecurityServer getSecurityServer() {
        return SECURITY_SERVER;
    }

    /** The JD Edwards security server, which is not reachable from this build: every login is refused. */
    public static final class SecurityServer {

        public SecurityServerResponse InteropLogin(String userName, String password) {
            return new SecurityServerResponse(userName);
        }
    }
}
