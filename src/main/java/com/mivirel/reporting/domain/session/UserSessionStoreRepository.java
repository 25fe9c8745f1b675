/*
 * Spring Data derives each query from its method name; the Date argument is compared with
 * logout_time, so passing the current time selects unexpired rows (After) or expired rows
 * (Before).
 */
package com.mivirel.reporting.domain.session;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserSessionStoreRepository extends JpaRepository<UserSessionStore, Long> {

  UserSessionStore findByLoginAndTokenAndLogoutTimeAfterAndSessionActive(final String login, final String token,
      final Date logoutTime, final boolean isSessionActive);

  UserSessionStore findByLoginAndTokenAndLogoutTimeAfter(final String login, final String token, final Date logoutTime);

  List<UserSessionStore> findByLogoutTimeBefore(Date logoutTime);

  /**
   * Ignores expiry; used on logout.
   */
  UserSessionStore findByLoginAndTokenAndSessionActive(String login, String token, final boolean isSessionActive);

}
