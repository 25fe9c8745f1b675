package com.mivirel.reporting.domain.session;

public class UserSessionData implements java.io.Serializable {
}
