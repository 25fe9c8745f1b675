package com.mivirel.reporting.domain.session;

public interface IUserSessionStoreService {

  /**
   * saves given user session into RDBMS for validation during cluster
   * @param login
   * @param token 
   * @throws UserSessionStoreException
   */
  boolean saveUserSession (final String login, final String token) throws UserSessionStoreException;
  
  /**
   * Fetches the user sessions data if exists in DB and returns. 
   * @param login
   * @param token 
   * @throws UserSessionStoreException
   */
  UserSessionData getUserSessionData (final String login, final String token) throws UserSessionStoreException;
  
  /**
   * method to remove expired user login sessions. This task runs on user defined hourly cron.
   */
  void removeExpiredLoginSessions() throws UserSessionStoreException;

  /**
   * Removes user session from whitelisted sessions.
   * @param login
   * @param token
   * @throws UserSessionStoreException
   */
  boolean blackListUserSession(final String login, final String token) throws UserSessionStoreException;
  
  /**
   * Method to get if user token exists in whitelist or now
   * @param login
   * @param token
   * @throws UserSessionStoreException
   */
  boolean isWhiteListUserSession (final String login, final String token) throws UserSessionStoreException;
  
}
