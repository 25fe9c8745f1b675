/*
 * String keys naming the supported authority sources, shared as interface constants. The values
 * vary in casing (OracleErp, JDE), so each must be compared exactly as written.
 */
package com.mivirel.reporting.web.controllers;

public interface AuthorityConstants
{
    public static final String ORACLE_ERP      = "OracleErp";
    public static final String PEOPLE_SOFT     = "PeopleSoft";
    public static final String JDE             = "JDE";
    public static final String AD              = "AD";
    public static final String LDAP            = "LDAP";
    public static final String FUSION          = "FUSION";
    public static final String NETSUITE        = "NETSUITE";
    public static final String SALESFORCE      = "SALESFORCE";
    public static final String QUERYBASED      = "QueryBased";

}
