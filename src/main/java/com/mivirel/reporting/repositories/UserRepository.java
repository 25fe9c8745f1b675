/*
 * Spring Data JPA repository for User entities keyed by Long. Most lookups are derived from the
 * method names and match on login, email, activation key, tenant or authority, several of them
 * ignoring case. The single-result finders return null when nothing matches.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.UserDTO;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Spring Data JPA repository for the User entity.
 */
public interface UserRepository extends JpaRepository<User, Long> {

    User findOneByActivationKey(String activationKey);

    /**
     * Returns users not yet activated whose created date falls strictly before the given date.
     */
    List<User> findAllByActivatedIsFalseAndCreatedDateBefore(Date dateTime);

    User findOneByEmail(String email);

    User findOneByLoginAndEmailAllIgnoreCase(String login, String email);

    User findOneByLoginAndTenant(String login, Tenant tenant);
    
    User findOneByLoginIgnoreCaseAndTenant(String login, Tenant tenant);

    User findOneByLoginIgnoreCase(String login);

    void delete(User user);
    
    List<User> findAll();
    
    List<User> findAllByTenant(Tenant tenant);
    
    List<User> findAllByAuthority(Authority authority);
    
    User findOneByLoginIgnoreCaseAndAuthority(String login, Authority authority);
    
    /**
     * Matches only users whose authority is not set.
     */
    User findOneByLoginIgnoreCaseAndAuthorityIsNull(String login);
    
    @Query(value = "select u.login from User u where u.authority.id=?1")
    public List<String> findAuthorityUsers(Long authId);
    
    /**
     * Returns just the id and login of each user, built through the UserDTO constructor instead of
     * loading full User entities.
     */
    @Query(value = "select new com.mivirel.reporting.dto.UserDTO(u.id,u.login) from User u where u.tenant.id=?1 and u.login like ?2%")
    List<UserDTO> findAllByTenantAndLogin(Long tenantId, String loginStartChars);

    /**
     * Counts activated users, leaving out any whose createdBy value equals 1.
     */
    @Query(value = "select count(u.login) from User u where u.activated=true and u.createdBy!=1")
    int getActiveUserCount();
    
    /**
     * The match ignores case, and the query adds no wildcards of its own, so a prefix search must
     * pass one in the argument, for example "ad%".
     */
    @Query(value = "select u from User u where u.tenant.id=?1 and UPPER(u.login) like upper(?2)")
    List<User> findAllByTenantIdAndLogin(Long tenantId, String loginStartChars);
    
    /**
	 * This method returns the user that belongs to perticular authority
	 * not to the passed authority
	 * @param login the User login
	 * @return User filtered by authority other than passed
	 */
	User findOneByLoginIgnoreCaseAndAuthorityNot(final String login, final Authority authority);
}
