/*
 * Signs in as the administrator to create an active user and a translated label keyed by that
 * user's login. It then signs in as that user and walks through the shell calls in order: home
 * view, user info, settings save, menu names, the licence-filtered menu tree, and the label
 * script. The label key is the login, so the downloaded script can be searched for a pair that
 * exists only in this run.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.TranslatedLabel;
import com.mivirel.reporting.domain.security.MenuItem;
import com.mivirel.reporting.dto.ClientObject;
import com.mivirel.reporting.repositories.TranslatedLabelRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.LicenseNotFoundException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A5: a signed-in user opens the shell: the home view, his user info, settings, menu names and the runtime labels
 * (a label of his own: labels are seeded only when the build manifest gives a version).
 * The licence-filtered menu tree is refused without a licence.
 */
class ApplicationShellJobTest extends OrbitApplicationTest {

    @Autowired
    private SecureReportViewController secureReportViewController;

    @Autowired
    private UserController userController;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private TranslatedLabelRepository translatedLabelRepository;

    @Test
    void userOpensTheApplicationShell() throws Exception {
        signInAs(ADMIN);
        // Creating the user and saving the label happen before the switch to that user, while the
        // administrator is still signed in.
        String login = TestUsers.activeUser(userService, userRepository, "a5").getLogin();
        TranslatedLabel label = new TranslatedLabel();
        label.setLabelKey(login);
        label.setScreenName("a5");
        label.setLocaleCode("en");
        label.setLabelValue("Shell");
        translatedLabelRepository.save(label);
        // From here on, every controller call acts for the new user.
        signInAs(login);
        MockHttpServletRequest request = new MockHttpServletRequest();

        assertThat(secureReportViewController.home(request, Map.of()).getViewName()).isEqualTo("reporting");
        ClientObject info = userController.getLoggedInUserInfo(request);
        assertThat(info.getUser().getLogin()).isEqualTo(login);
        assertThat(info.getSettings()).containsEntry("LOCALE", "en");

        // The assert below expects a decimal separator of "," to come back from this NUMBER_FORMAT
        // value.
        HashMap<String, Object> settings = new HashMap<>(Map.of("LOCALE", "fr", "NUMBER_FORMAT", ".~,~3",
                "DATE_FORMAT", "dd/MM/yyyy", "THEME", "dark", "NAVIGATION", "tree", "DEFAULT_PAGE", "HOME"));
        ClientObject saved = userController.saveUserSettings(settings, request);
        assertThat(saved.getSettings()).containsEntry("LOCALE", "fr").containsEntry("DECIMAL_SEPARATOR", ",");
        // Saving LOCALE "fr" also changes the stored langKey, which is read straight from the
        // repository.
        assertThat(userRepository.findOneByLoginIgnoreCase(login).getLangKey()).isEqualTo("fr");

        // The menu names are served while the full menu tree on the next line is refused.
        assertThat(userController.getUserMenuNames().getRecords()).extracting(MenuItem::getMenuKey).contains("HOME");
        assertThatThrownBy(() -> userController.getUserMenus(request)).isInstanceOf(LicenseNotFoundException.class);
        // The labels arrive as a JavaScript assignment, and the quoted key/value pair shows that
        // the label saved above reached it.
        assertThat(userController.downloadLanguageLabels("en", new MockHttpServletResponse()))
                .startsWith("var orbitLabels={").contains("\"" + login + "\":\"Shell\"");
    }
}
