/*
 * Two session source kinds, SSO and EBS; value() and toString() return the same label.
 */
package com.mivirel.reporting.web.session;

public enum UserSessionContext {

    SSO("SSO"),
    EBS("EBS");

    private final String name;

    private UserSessionContext(String value){
        name=value;
    }

    public String value(){return name;}

    @Override
    public String toString(){return name;}
}
