/*
 * Checks per-locale label overrides through TranslatedLabelController. resetLabels loads the
 * labels and locales, saveLabelList stores values for one locale, and getTranslatedLabels lists
 * them; an empty value clears an override. Both tests reset first, so neither depends on what the
 * other left behind. The value helper finds a key in that list and returns its value, so null
 * means the key is listed with no translation.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.LocaleConfig;
import com.mivirel.reporting.domain.TranslatedLabel;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * B10: the labels and locales are loaded from the spreadsheets, and a label translated for a locale is
 * shown over the English key set until it is cleared again.
 */
class TranslatedLabelJobsTest extends OrbitApplicationTest {

    @Autowired
    private TranslatedLabelController translatedLabelController;

    @Test
    void translatesAndClearsALabelForALocale() throws Exception {
        signInAs(ADMIN);
        // The reset comes before the checks, so the "en" and "fr" locales and the MENU screen are
        // asserted on freshly loaded data.
        translatedLabelController.resetLabels();
        assertThat(translatedLabelController.getAllLocales().getRecords()).extracting(LocaleConfig::getLocaleCode)
                .contains("en", "fr");
        assertThat(translatedLabelController.getAllScreenNames().getRecords()).contains("MENU");
        assertThat(value("en", "MENU_HOME")).isEqualTo("Home");

        assertThat(translatedLabelController.saveLabelList("fr", List.of(label("Accueil"))).getMessage())
                .isEqualTo("success");
        assertThat(value("fr", "MENU_HOME")).isEqualTo("Accueil");
        // MENU_REPORTS was not in the saved list, so saving one label leaves the other labels of
        // the locale untranslated.
        assertThat(value("fr", "MENU_REPORTS")).isNull();

        // An empty string, not null, is what clears the French value here.
        translatedLabelController.saveLabelList("fr", List.of(label("")));
        assertThat(value("fr", "MENU_HOME")).isNull();
    }

    @Test
    void clearsALabelThatWasNeverTranslatedAlongWithOthers() throws Exception {
        signInAs(ADMIN);
        translatedLabelController.resetLabels();
        // Clearing a key that never had a value, in the same list as a new value, shows the empty
        // entry neither stops "Start" being saved nor changes the "success" message.
        assertThat(translatedLabelController.saveLabelList("de", List.of(label("MENU_REPORTS", ""), label("MENU_HOME", "Start")))
                .getMessage()).isEqualTo("success");
        assertThat(value("de", "MENU_HOME")).isEqualTo("Start");
        assertThat(value("de", "MENU_REPORTS")).isNull();
    }

    private String value(String locale, String key) {
        // orElseThrow makes a key missing from the list fail the test with NoSuchElementException,
        // so it cannot pass as a null value.
        return translatedLabelController.getTranslatedLabels(locale).getRecords().stream()
                .filter(l -> key.equals(l.getLabelKey())).findFirst().orElseThrow().getLabelValue();
    }

    private static TranslatedLabel label(String value) {
        return label("MENU_HOME", value);
    }

    /**
     * Every label built here is on screen "MENU", the screen name the first test expects
     * getAllScreenNames to contain.
     */
    private static TranslatedLabel label(String key, String value) {
        TranslatedLabel label = new TranslatedLabel();
        label.setScreenName("MENU");
        label.setLabelKey(key);
        label.setLabelValue(value);
        return label;
    }
}
