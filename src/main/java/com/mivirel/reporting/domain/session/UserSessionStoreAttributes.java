/*
 * Holds the per-session user data in its own table, linked one-to-one from a session row so that
 * deleting the session removes it.
 */
package com.mivirel.reporting.domain.session;

import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "orb_user_session_store")
public class UserSessionStoreAttributes extends AbstractAuditingEntity implements Serializable {

  @Transient
  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "id")
  private Long id;

  /**
   * A non-null single column carrying the login, user id, role names and permission map built at
   * login; the service returns this object as the session's data.
   */
  @Column(name = "user_session_data", nullable = false)
  private UserSessionData userSessionData;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public UserSessionData getUserSessionData() {
    return userSessionData;
  }

  public void setUserSessionData(UserSessionData userSessionData) {
    this.userSessionData = userSessionData;
  }

}
