/*
 * Repository for AuthorityDetail rows, looked up by owning authority id, by authKey or by
 * authType.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.security.AuthorityDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AuthorityDetailsRepository extends JpaRepository<AuthorityDetail, Long>{

    @Query("select a from AuthorityDetail a where a.authority.id = ?1")
    List<AuthorityDetail> findByAuthorityId(Long authorityId);

    /**
     * Single-result finder, so Spring Data throws if more than one row shares the key.
     */
    AuthorityDetail findByAuthKey(String authKey);

    List<AuthorityDetail> findByAuthType(String authType);
}
