/*
 * Repository for access tokens, looked up by token value or listed as AccessTokenDTO projections
 * that join each token to its Report by reportId.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.AccessTokenDTO;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AccessTokenRepository  extends JpaRepository<AccessToken, Long> {

    AccessToken findByToken(String token);

    /**
     * Returns only the given user's non-temporary tokens; the join drops any token whose reportId
     * matches no Report row.
     */
    @Query("select new com.mivirel.reporting.dto.AccessTokenDTO(a.id,a.reportId,a.token,a.createdDate,a.expiry,a.user.login,r,a.description) from AccessToken a JOIN Report r " +
            "where a.reportId=r.id and a.user = ?1 and a.temporary=false")
    List<AccessTokenDTO> findByUserAndTemporaryIsFalse(User user);

    /**
     * Same projection across all users, again excluding temporary tokens.
     */
    @Query("select new com.mivirel.reporting.dto.AccessTokenDTO(a.id,a.reportId,a.token,a.createdDate,a.expiry,a.user.login,r,a.description) from AccessToken a JOIN Report r " +
            "where a.reportId=r.id and a.temporary=false")
    List<AccessTokenDTO> getAllAccessTokens();
}
