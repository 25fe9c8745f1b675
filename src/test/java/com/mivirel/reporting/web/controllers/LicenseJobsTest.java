/*
 * Writes a small file with the licence extension into the configured licences directory, reloads
 * licences through TenantController, and checks that no licence appears in any place that reports
 * one. Those places are OrbitLicenses, the licence service, the licence info controller and the
 * public HTTP endpoint. The file must exist before reloadeLicenses runs, and the checks only mean
 * something after that reload.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dto.LicenseInfoDTO;
import com.mivirel.reporting.services.ILicenseInfoService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.util.OrbitLicenses;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * B7: with the licence stand-in every licence file is refused, so a reload of the licences folder
 * loads none, the licence info shows no licence, and the public licence check answers 600.
 */
class LicenseJobsTest extends OrbitApplicationTest {

    @Autowired
    private TenantController tenantController;

    @Autowired
    private LicenseInfoController licenseInfoController;

    @Autowired
    private ILicenseInfoService licenseInfoService;

    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void reloadFindsNoLicenceAndTheInfoShowsNone() throws Exception {
        signInAs(ADMIN);
        // createDirectories makes the folder when it is missing and does nothing when it exists,
        // so the test also works on a fresh directory.
        Path licences = Files.createDirectories(Path.of(reportingProperties.getLicensesDirectory()));
        // Three arbitrary bytes give a file with the expected name that cannot hold a valid
        // licence.
        Files.write(licences.resolve("orbit.orbitlic"), new byte[] { 1, 2, 3 });

        tenantController.reloadeLicenses();

        assertThat(OrbitLicenses.getLicenses()).isEmpty();
        // The service lookup for localhost returns a result whose code is 600, the same code the
        // HTTP check reports below.
        assertThat(licenseInfoService.getLicenseByDomain("localhost").getCode()).isEqualTo(600);
        LicenseInfoDTO info = licenseInfoController.getLicenseInfo();
        assertThat(info.getLicenseObject()).isNull();
        // With no licence loaded, the total user count is null and not zero.
        assertThat(info.getTotalUsersCnt()).isNull();

        // The public check goes through TestRestTemplate and the real HTTP stack, and it answers
        // 401 Unauthorized with the code in its body.
        ResponseEntity<String> check = restTemplate.getForEntity("/web/public/license-check", String.class);
        assertThat(check.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(check.getBody()).contains("600");
    }
}
