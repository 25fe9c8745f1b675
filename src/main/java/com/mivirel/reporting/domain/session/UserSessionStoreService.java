/*
 * Keeps login sessions in the database so any node can check a token. On login it gathers the
 * user's role names and license permissions and stores them with the token and an expiry time.
 * Reads return that data for an active, unexpired session and are cached by token; logout clears
 * the active flag and evicts that token. A scheduled job, locked to one node, deletes expired rows
 * and empties the cache, and each public method runs in a transaction.
 */
package com.mivirel.reporting.domain.session;

import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.ILicenseInfoService;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.web.util.LicenseDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.javacrumbs.shedlock.core.LockAssert;
import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserSessionStoreService implements IUserSessionStoreService {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserSessionStoreService.class);

  @Value("${orbit.license.domain.name}")
  private String domain;

  @Autowired
  private UserSessionStoreRepository userSessionStoreRepository;

  @Autowired
  private UserRepository userRepository;

  @Autowired
  private SecurityService securityService;

  @Autowired
  private ILicenseInfoService licenseInfoService;

  /**
   * Token lifetime in minutes, default 20; it sets each session's logout time.
   */
  @Value("${orbit.token.auth.jot.expire.time:20}")
  private int JWT_TOKEN_VALIDITY;

  /**
   * @throws UserSessionStoreException
   */
  @Override
  @Transactional
  public boolean saveUserSession(final String login, final String token) throws UserSessionStoreException {

    boolean flag = false;

    // fetch user details
    User user = userRepository.findOneByLoginIgnoreCase(login);

    // An unknown login stores nothing and returns false.
    if (user != null) {

      // Role names come from the user's direct roles and from every role of every group; the set
      // drops duplicates, so a role held directly and through a group appears once.
      final Set<String> rolesSet = new HashSet<>();
      Set<Role> roles = user.getRoles();
      List<GrantedAuthority> gAuths = new ArrayList<>();
      CollectionUtils.emptyIfNull(roles).stream().forEach(role -> {
        gAuths.add(new SimpleGrantedAuthority(role.getName()));
        rolesSet.add(role.getName());
      });

      Set<Group> groups = user.getGroups();
      CollectionUtils.emptyIfNull(groups).stream().forEach(group -> {
        Set<Role> groupRoles = group.getRoles();
        CollectionUtils.emptyIfNull(groupRoles).stream().forEach(role -> {
          gAuths.add(new SimpleGrantedAuthority(role.getName()));
          rolesSet.add(role.getName());
        });
      });
      
      // Permissions come from the license of the configured domain for this user's id.
      LicenseDataHolder dataHolder = licenseInfoService.getLicenseByDomain(domain);
      Map<String, Boolean> permissions = securityService.getUserPermissions(dataHolder.getLicenseObject(), user.getId());

      UserSessionData data = new UserSessionData();
      data.setLogin(login);
      data.setUserId(user.getId());
      data.setPermissions(permissions);
      data.setRoles(rolesSet);

      UserSessionStore userSessionStore = new UserSessionStore();
      UserSessionStoreAttributes attributes = new UserSessionStoreAttributes();
      attributes.setUserSessionData(data);
      userSessionStore.setUserSessionStoreAttributes(attributes);
      userSessionStore.setLogin(login);
      userSessionStore.setToken(token);
      userSessionStore.setLoginTime(new Date());
      // With the default of 20 minutes, 20 * 60 * 1000 = 1,200,000 ms, so a session made at
      // 10:00:00 lapses at 10:20:00.
      userSessionStore.setLogoutTime(new Date(System.currentTimeMillis() + (JWT_TOKEN_VALIDITY * 60 * 1000)));
      userSessionStore.setSessionActive(true);
      // One save writes both the session and its attributes row through the cascade.
      userSessionStoreRepository.save(userSessionStore);
      flag = true;
      LOGGER.info("User session has been synced with database for login : {}", login);
    }
    return flag;
  }

  /**
   * @throws UserSessionStoreException
   */
  @Override
  @Transactional
  @Cacheable(value = "userSessionCache", key = "#token", condition = "#login != null || #token != null", unless = "#result == null")
  public UserSessionData getUserSessionData(final String login, final String token)
      throws UserSessionStoreException {
    // The result is cached under the token only when login or token is non-null, and a null result
    // is never cached, so an unknown or expired token is looked up again next time. A hit needs
    // matching login and token, a logout time still in the future and the active flag set; a
    // missing attributes row also yields null.
    UserSessionData data = null;
    UserSessionStore sessionStore = userSessionStoreRepository
        .findByLoginAndTokenAndLogoutTimeAfterAndSessionActive(login, token, new Date(), true);
    if (sessionStore != null) {
      UserSessionStoreAttributes attributes = sessionStore.getUserSessionStoreAttributes();
      if (attributes != null) {
        data = attributes.getUserSessionData();
      }
    }
    return data;
  }

  /**
   * @throws UserSessionStoreException
   */
  @Override
  @Transactional
  @Scheduled(cron = "${orbit.user.remove-expired-user-login-sessions.cron.expression:0 0 * ? * *}")
  @SchedulerLock(name = "RemoveExpiredLoginSessions")
  @CacheEvict(value = "userSessionCache", allEntries = true)
  public void removeExpiredLoginSessions() throws UserSessionStoreException {
    // By default this runs at the top of every hour; the ShedLock lock lets one node run it at a
    // time, and all cache entries are evicted after it returns.
    userSessionStoreRepository.findByLogoutTimeBefore(new Date()).forEach(session -> {
      // Throws if the method runs without holding the scheduler lock, so a direct call fails
      // unless no session has expired.
      LockAssert.assertLocked();
      LOGGER.debug("Deleting expired user login session at {} of user {}", new Date(), session.getLogin());
      userSessionStoreRepository.delete(session);
    });
  }

  /**
   * @throws UserSessionStoreException
   */
  @Override
  @Transactional
  @CacheEvict(value = "userSessionCache", key = "#token")
  public boolean blackListUserSession(final String login, final String token) throws UserSessionStoreException {
    // Only an active row matching login and token is changed, without any expiry check, and
    // saveAndFlush writes the flag at once; the token's cache entry is evicted after any normal
    // return.
    boolean flag = false;
    User user = userRepository.findOneByLoginIgnoreCase(login);
    if (user != null) {
      LOGGER.info("Blacklisting the token on user logout for user : [{}]", login);
      UserSessionStore sessionStore = userSessionStoreRepository.findByLoginAndTokenAndSessionActive(login, token,
          true);
      if (sessionStore != null) {
        sessionStore.setSessionActive(false);
        userSessionStoreRepository.saveAndFlush(sessionStore);
        LOGGER.debug("Blacklisted the token on user logout for user : [{}]", login);
        flag = true;
      }
    }
    return flag;
  }

  @Override
  @Transactional
  public boolean isWhiteListUserSession(final String login, final String token) throws UserSessionStoreException {
    // An unknown login gives false.
    boolean flag = false;
    User user = userRepository.findOneByLoginIgnoreCase(login);
    if (user != null) {
      UserSessionStore sessionStore = userSessionStoreRepository
          .findByLoginAndTokenAndLogoutTimeAfter(login, token, new Date());
      // An unexpired row answers with its active flag, so a blacklisted token reads false while
      // its row is unexpired.
      if (sessionStore != null) {
        return sessionStore.isSessionActive();
      } else {
        flag = true;
      }
    }

    return flag;
  }
}
