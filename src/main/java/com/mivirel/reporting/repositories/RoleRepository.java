/*
 * Spring Data JPA access to Role rows, looked up by name, authority and authRoleKey, plus a
 * listing that pairs each role with its last modifier's login.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.dto.RoleEntityDTO;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RoleRepository extends JpaRepository<Role, Long> {
    Role findByName(String name);

    Role findOneByAuthorityAndAuthRoleKey(AuthorityDetail authority, String authRoleKey);

    /**
     * Prefix match: with prefix "DEF_" it returns roles under any listed authority whose
     * authRoleKey starts with DEF_.
     */
    List<Role> findByAuthorityInAndAuthRoleKeyStartingWith(List<AuthorityDetail> authorities, String defaultAuthPrefix);

    @Query("select r from Role r  where r.authRoleKey in ?1 " +
        "and r.authority=?2")
    List<Role> findByAuthRoleKeyInAndAuthority(Set<String> authRoles, AuthorityDetail authority);

    @Query("SELECT r FROM Role r LEFT JOIN r.users u WHERE u = NULL AND r.authority.id = ?1")
    List<Role> findUnAssignedRoles(Long authorityId);

    /**
     * Returns roles with this name that belong to any authority other than the given one.
     */
    List<Role> findByNameAndAuthorityNot(String name, AuthorityDetail authority);

    Role findByNameAndAuthority(String roleName, AuthorityDetail authority);

    /**
     * Matches the name ignoring case. If more than one role matches, the call throws rather than
     * picking one.
     */
    Role findByNameIgnoreCaseAndAuthority(String roleName, AuthorityDetail authority);

    Set<Role> findByAuthority(AuthorityDetail authority);

    /**
     * Leaves out roles whose lastModifiedBy has no User row.
     */
    @Query("SELECT new com.mivirel.reporting.dto.RoleEntityDTO(r,modifiedUser.login) "
        + "FROM Role r,User modifiedUser WHERE modifiedUser.id = r.lastModifiedBy")
    List<RoleEntityDTO> findAllRoles();
}
