/*
 * Repository for Authority entities; the parameter named name is matched against authKey.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.security.Authority;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuthorityRepository extends JpaRepository<Authority, Long>{

    Authority findByAuthKey(String name);

}
