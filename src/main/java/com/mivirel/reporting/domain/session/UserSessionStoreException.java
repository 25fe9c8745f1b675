package com.mivirel.reporting.domain.session;

public class UserSessionStoreException extends Exception {
}
