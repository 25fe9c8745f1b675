/*
 * Checks that changing the TIME_OUT global preference through AdminController is written to
 * PreferenceRepository and is returned at once by OrbitPreferences.getPreference, and then puts
 * the old value back. The test reads the current row from getGlobalPreferences and sends a fresh
 * copy carrying the new value. It then checks the stored row and the in-memory lookup in turn.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.metaobjects.report.Preference;
import com.mivirel.reporting.repositories.PreferenceRepository;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * B9: a global preference changed by the administrator is stored and takes effect at once.
 */
class GlobalPreferenceJobsTest extends OrbitApplicationTest {

    @Autowired
    private AdminController adminController;

    @Autowired
    private PreferenceRepository preferenceRepository;

    @Test
    void modifiedPreferenceIsStoredAndReloaded() {
        signInAs(ADMIN);
        // orElseThrow fails the test at once if the seeded preferences hold no TIME_OUT row.
        Preference timeOut = adminController.getGlobalPreferences().getRecords().stream()
                .filter(p -> OrbitPreferences.TIME_OUT.equals(p.getKey())).findFirst().orElseThrow();
        String old = timeOut.getValue();
        try {
            // modifyPreferences returns the records it saved, so sending one row must give exactly
            // one back.
            assertThat(adminController.modifyPreferences(List.of(copy(timeOut, "601"))).getRecords()).hasSize(1);
            assertThat(preferenceRepository.findById(timeOut.getId()).orElseThrow().getValue()).isEqualTo("601");
            assertThat(OrbitPreferences.getPreference(OrbitPreferences.TIME_OUT)).isEqualTo("601");
        } finally {
            // This runs even when an assertion above fails, so later tests see the original
            // timeout and not 601.
            adminController.modifyPreferences(List.of(copy(timeOut, old)));
        }
        // This check sits outside the try, so it proves that the restoring call also refreshed the
        // value OrbitPreferences returns.
        assertThat(OrbitPreferences.getPreference(OrbitPreferences.TIME_OUT)).isEqualTo(old);
    }

    /** The preference as the Ext JS store sends it back: a new object with the row's id. */
    private static Preference copy(Preference preference, String value) {
        // Only id, key, name, sequence and the new value are copied. The id is what makes the
        // saved value land on the existing row, as the findById check in the test shows.
        Preference sent = new Preference();
        sent.setId(preference.getId());
        sent.setKey(preference.getKey());
        sent.setName(preference.getName());
        sent.setSequence(preference.getSequence());
        sent.setValue(value);
        return sent;
    }
}
