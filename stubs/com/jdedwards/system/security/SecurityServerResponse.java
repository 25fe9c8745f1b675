/*
 * Stand-in for the JD Edwards EnterpriseOne security server answer (com.jdedwards.system.security.SecurityServerResponse),
 * which ships only with a JD Edwards installation. It always answers a refused login, with no token.
 */
package com.jdedwards.system.security;

public class SecurityServerResponse {

    private final String e1UserId;

    public SecurityServerResponse(String e1UserId) {
        this.e1UserId = e1UserId;
    }

    public boolean isLoginValid() {
        return false;
    }

    public Token getToken() {
        return new Token();
    }

    public String getE1UserID() {
        return e1UserId;
    }

    /** The sign-on token of a login; a refused login has none. */
    public static class Token {

        public String getToken() {
            return null;
        }
    }
}
