/*
 * Tests the custom widget controller with one JavaScript widget. The widget is saved with an icon
 * and found again by its random name; its generated code and icon are read back; it is downloaded
 * as an .ocw file, decrypted through the serialization service and checked; and then it is
 * deleted. Two further cases check that downloading an unknown id throws, and that an access token
 * passes the marketplace controller's check once only.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dto.CustomWidgetDTO;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.OrbitSerializationService;
import com.mivirel.reporting.services.UserService;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * D12: a custom JS widget is created with its icon, served as code and icon, downloaded as a widget file (the
 * encrypted form the marketplace hands out for installation) and deleted; the marketplace's call-back token is
 * good once. The marketplace itself is an outside server.
 */
class CustomWidgetJobsTest extends OrbitApplicationTest {

    @Autowired
    private CustomWidgetController controller;
    @Autowired
    private OrbitMarketPlaceRestController marketPlaceRestController;
    @Autowired
    private OrbitSerializationService serializationService;
    @Autowired
    private UserService userService;

    @Test
    void buildsServesDownloadsAndDeletesACustomWidget() throws Exception {
        signInAs(ADMIN);
        // The random UUID makes the name unique, and the id is later found by this name.
        String name = "widget " + UUID.randomUUID();
        // The icon bytes begin with 0x89 'P' 'N' 'G'. The download is compared byte for byte, so
        // the stored icon must come back unchanged.
        byte[] icon = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        CustomWidgetDTO dto = new CustomWidgetDTO();
        dto.setName(name);
        dto.setDescription("bars");
        dto.setSourceLanguage("JAVASCRIPT");
        dto.setChartLibrary("d3");
        dto.setCssCode("");
        dto.setChartSourceCode("document.getElementById(containerId).innerHTML = data.length;");
        dto.setIconFileName("w.png");
        dto.setWidgetIcon(new MockMultipartFile("widgetIcon", "w.png", "image/png", icon));
        // The first argument holds one widget property as JSON, and the decrypted package below
        // must carry exactly that one property.
        assertThat(controller.saveCustomWidget("[{\"attributes\":{\"name\":\"color\"}}]", dto,
                new BeanPropertyBindingResult(dto, "w")).getResult()).containsEntry("success", true);
        Long id = controller.findAll().getRecords().stream().filter(w -> name.equals(w.getName())).findFirst()
                .orElseThrow().getId();

        // The source is wrapped in a function named from the id with the suffix "_1" and five
        // parameters, with lines joined by "\r\n". For id 42 the name would be
        // refresh_custom_widget_42_1.
        assertThat(controller.getCustomWidgetCode(id)).isEqualTo("function refresh_custom_widget_" + id
                + "_1(containerId, data, metaData, props, view){\r\n" + dto.getChartSourceCode() + "\r\n}");
        MockHttpServletResponse iconResponse = new MockHttpServletResponse();
        controller.downloadIcon(id.toString(), iconResponse);
        assertThat(iconResponse.getContentAsByteArray()).isEqualTo(icon);

        MockHttpServletResponse file = new MockHttpServletResponse();
        controller.downloadWidget(id.toString(), new ModelMap(), file);
        assertThat(file.getHeader("Content-Disposition")).contains(".ocw");
        // The downloaded bytes are decrypted back into a DTO. It carries no id but keeps the
        // source code and the property.
        CustomWidgetDTO packed = (CustomWidgetDTO) serializationService.decryptObject(
                new ByteArrayInputStream(file.getContentAsByteArray()));
        assertThat(packed.getId()).isNull();
        assertThat(packed.getChartSourceCode()).isEqualTo(dto.getChartSourceCode());
        assertThat(packed.getWidgetProperties()).hasSize(1);

        controller.deleteCustomWidget(id);
        assertThat(controller.findAll().getRecords()).noneMatch(w -> name.equals(w.getName()));
    }

    @Test
    void downloadingAWidgetThatIsGoneFailsInsteadOfGivingAnEmptyFile() {
        signInAs(ADMIN);
        // isNotNull only requires that some exception is thrown, of any type.
        assertThatThrownBy(() -> controller.downloadWidget("-1", new ModelMap(), new MockHttpServletResponse()))
                .isNotNull();
    }

    @Test
    void theMarketplaceCallBackTokenIsGoodOnce() {
        signInAs(ADMIN);
        // The token is made for the signed-in administrator, and the second check of the same
        // token must answer "false".
        String token = userService.createAccessToken(SecurityUtils.loggedInUser()).getToken();
        assertThat(marketPlaceRestController.validateToken(token)).isEqualTo("true");
        assertThat(marketPlaceRestController.validateToken(token)).isEqualTo("false");
    }
}
