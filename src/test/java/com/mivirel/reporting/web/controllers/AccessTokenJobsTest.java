/*
 * Drives AccessTokenController as ADMIN. Each test saves a Report with a random name and creates
 * access tokens for it through UserService, then compares the controller's listings by token id.
 * ADMIN's lists can also hold tokens from other tests, so the checks use contains rather than
 * exact matches. The first test lists, edits and deletes tokens in that order on the same two
 * tokens; the second checks that the temporary two-argument kind of token stays off the user's
 * list.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.dto.AccessTokenDTO;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.UserService;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * B8: the report access tokens of a user are listed, edited, and deleted one by one or as expired.
 */
class AccessTokenJobsTest extends OrbitApplicationTest {

    @Autowired
    private AccessTokenController accessTokenController;

    @Autowired
    private UserService userService;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private AccessTokenRepository accessTokenRepository;

    @Test
    void listsEditsAndDeletesReportTokens() {
        signInAs(ADMIN);
        Report report = new Report();
        report.setDefaultLocaleName("b8-" + UUID.randomUUID());
        Long reportId = metaObjectRepository.save(report).getId();
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        // The "live" token expires a day from now and the "expired" one a day ago, and the expired
        // listing must keep the two apart.
        AccessToken live = userService.createAccessToken(SecurityUtils.loggedInUser(), reportId, false,
                new Date(System.currentTimeMillis() + day), "live link");
        AccessToken expired = userService.createAccessToken(SecurityUtils.loggedInUser(), reportId, true,
                new Date(System.currentTimeMillis() - day), "old link");

        assertThat(ids(accessTokenController.getAllTokensByUser().getRecords()))
                .contains(live.getId(), expired.getId());
        assertThat(ids(accessTokenController.getAll().getRecords())).contains(live.getId(), expired.getId());
        assertThat(ids(accessTokenController.getExpiredTokens().getRecords()))
                .contains(expired.getId()).doesNotContain(live.getId());

        Date later = new Date(System.currentTimeMillis() + 2 * day);
        // The edit sets a new expiry two days ahead and a new description, and the controller
        // answers "Success".
        assertThat(accessTokenController.saveToken(live.getId(), later, "renamed link")).isEqualTo("Success");
        AccessToken saved = accessTokenRepository.findByToken(live.getToken());
        assertThat(saved.getDescription()).isEqualTo("renamed link");
        // Compares milliseconds so that the check does not depend on which Date subtype the
        // repository hands back.
        assertThat(saved.getExpiry().getTime()).isEqualTo(later.getTime());

        // Only the past-dated token may go. The live one must survive until it is deleted by id
        // below.
        accessTokenController.deleteAllExpiredTokens(null);
        assertThat(accessTokenRepository.findById(expired.getId())).isEmpty();
        assertThat(accessTokenRepository.findById(live.getId())).isPresent();

        accessTokenController.deleteToken(List.of(live.getId()));
        assertThat(accessTokenRepository.findById(live.getId())).isEmpty();
    }

    /** A user's token list leaves out the temporary tokens made for one-off report runs. */
    @Test
    void listsNoTemporaryTokensOfAUser() {
        signInAs(ADMIN);
        Report report = new Report();
        report.setDefaultLocaleName("b8-" + UUID.randomUUID());
        Long reportId = metaObjectRepository.save(report).getId();
        AccessToken link = userService.createAccessToken(SecurityUtils.loggedInUser(), reportId, false,
                new Date(System.currentTimeMillis() + 24L * 3600 * 1000), "link");
        // This overload has no expiry or description, and the test expects its token to be missing
        // from the user's list.
        AccessToken temporary = userService.createAccessToken(SecurityUtils.loggedInUser(), reportId);

        assertThat(ids(accessTokenController.getAllTokensByUser().getRecords()))
                .contains(link.getId()).doesNotContain(temporary.getId());
    }

    /**
     * Reduces DTOs to ids so that they can be compared with the saved tokens' ids.
     */
    private static List<Long> ids(java.util.Collection<AccessTokenDTO> tokens) {
        return tokens.stream().map(AccessTokenDTO::getId).collect(Collectors.toList());
    }
}
