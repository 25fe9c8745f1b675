/*
 * Maps one stored login session: the login and token pair, when it started, when it lapses and
 * whether it is still active. It also holds a one-to-one link to a separate row with the session's
 * user data. The service creates rows on login, clears the active flag on logout, reads rows by
 * login, token and lapse time, and deletes rows whose logout time has passed.
 */
package com.mivirel.reporting.domain.session;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "orb_user_session")
public class UserSessionStore extends AbstractAuditingEntity implements Serializable {

  @Transient
  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "id")
  private Long id;

  @Column(name = "login", nullable = false, updatable = false, length = 100)
  private String login;

  /**
   * The token is stored as given and matched exactly by the repository lookups; it cannot change
   * after insert.
   */
  @Column(name = "token", nullable = false, updatable = false, length = 250)
  private String token;

  @Column(name = "login_time", nullable = false, updatable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date loginTime;

  /**
   * The logout time is the planned expiry set at login, not the moment of logout; lookups compare
   * it with the current time, and the purge job deletes rows past it.
   */
  @Column(name = "logout_time", nullable = false, updatable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date logoutTime;

  /**
   * Starts false; the service sets it true on save and back to false when the session is
   * blacklisted, and unlike login, token and the two times this column may be updated.
   */
  @Column(name = "session_active", nullable = false)
  private boolean sessionActive = false;

  /**
   * Cascade ALL with orphan removal means saving a session also inserts its attributes row, and
   * deleting the session deletes that row too.
   */
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "store_attrs_id", nullable = false, updatable = false)
  @JsonIgnore
  private UserSessionStoreAttributes userSessionStoreAttributes;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public Date getLoginTime() {
    return loginTime;
  }

  public void setLoginTime(Date loginTime) {
    this.loginTime = loginTime;
  }

  public Date getLogoutTime() {
    return logoutTime;
  }

  public void setLogoutTime(Date logoutTime) {
    this.logoutTime = logoutTime;
  }

  public boolean isSessionActive() {
    return sessionActive;
  }

  public void setSessionActive(boolean sessionActive) {
    this.sessionActive = sessionActive;
  }

  public UserSessionStoreAttributes getUserSessionStoreAttributes() {
    return userSessionStoreAttributes;
  }

  public void setUserSessionStoreAttributes(UserSessionStoreAttributes userSessionStoreAttributes) {
    this.userSessionStoreAttributes = userSessionStoreAttributes;
  }
}
