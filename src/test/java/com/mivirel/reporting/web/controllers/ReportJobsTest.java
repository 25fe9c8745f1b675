/*
 * Exercises the report explorer, designer, query and dashboard flows through the report, metadata
 * and domain controllers and the query result handler, against the ReportFixture database. Every
 * test signs in as admin first. The fixture is built on the first test and then reused, so all
 * tests add their own folders, reports and dashboards to one model, named from fixture.name to
 * keep them apart per run. The query checks rely on the fixture's three SALES rows, two of which
 * are North.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dto.FavouriteOrRecentDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.QueryResult;
import com.mivirel.reporting.dto.dashboard.ClientDashboard;
import com.mivirel.reporting.dto.dashboard.ClientDashboardGroup;
import com.mivirel.reporting.dto.dashboard.ClientDashboardPart;
import com.mivirel.reporting.dto.dashboard.DashboardImageWidget;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.validation.BeanPropertyBindingResult;

class ReportJobsTest extends OrbitApplicationTest {

    /**
     * Static so that it outlives the per-test instances. The first signInAndModel call builds it,
     * and all later tests share it.
     */
    private static ReportFixture fixture;

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ReportController reportController;
    @Autowired
    private MetaObjectController metaObjectController;
    @Autowired
    private DomainController domainController;
    @Autowired
    private QueryResultHandler queryResultHandler;

    /**
     * One mock request is passed to every tree and definition call that takes a request.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest();

    @BeforeEach
    void signInAndModel() throws Exception {
        // Signing in comes before the fixture is built, so on the first test the fixture's
        // controller calls run under the admin sign-in.
        signInAs(ADMIN);
        if (fixture == null) {
            fixture = new ReportFixture(context);
        }
    }

    private Long folder(String name) {
        MetaObjectDTO folder = new MetaObjectDTO();
        folder.setId(-1L);
        folder.setName(name);
        // The new folder's id is read from the "objectId" entry of the save result.
        return (Long) metaObjectController.saveFolder(null, 12, folder, new BeanPropertyBindingResult(folder, "f"))
                .getResult().get("objectId");
    }

    /**
     * Saves a REGION/AMOUNT grid report through the fixture, either into the given folder or with
     * a null folder as the design test does.
     */
    private Long saveReport(String name, Long folderId) throws Exception {
        return fixture.saveReport(reportController, name, folderId);
    }

    private static List<Long> ids(List<INode> nodes) {
        // Each tree node is cast to Node to read its numeric id, so a node of another INode type
        // would fail the cast.
        return nodes.stream().map(n -> ((Node) n).getLongId()).toList();
    }

    /** D1: folders in My Folders, a report in one, favourite and recent lists, move it, details, delete. */
    @Test
    void browsesAndOrganisesTheReportExplorer() throws Exception {
        Long first = folder(fixture.name + " a");
        Long second = folder(fixture.name + " b");
        // The "-1" listing is expected to include both new folders. The report saved into first
        // then becomes that folder's only child.
        assertThat(ids(reportController.getTreeNodes("-1", null, null, null, null, null, request))).contains(first, second);
        Long reportId = saveReport(fixture.name + " explorer", first);
        assertThat(ids(reportController.getTreeNodes(first.toString(), null, null, null, null, null, request)))
                .containsExactly(reportId);

        reportController.makeFavorite(reportId);
        // The report is expected in both the favourites list and the recent items list.
        assertThat(reportController.getFavorites()).extracting(FavouriteOrRecentDTO::getMetaobjectId).contains(reportId);
        assertThat(reportController.getRecentItems()).extracting(FavouriteOrRecentDTO::getMetaobjectId).contains(reportId);

        // The map sends each report id to its target folder. After the move, the second folder
        // holds exactly this report.
        assertThat(reportController.moveReports(Map.of(reportId, second))).isEqualTo("success");
        assertThat(ids(reportController.getTreeNodes(second.toString(), null, null, null, null, null, request)))
                .containsExactly(reportId);
        assertThat(reportController.getDetails(reportId).getBusinessObjectId()).isEqualTo(fixture.businessObjectId);

        // After the report and the first folder are deleted, the top level keeps second but not
        // first, and second is left empty.
        reportController.deleteReport(reportId);
        reportController.deleteFolder(first);
        assertThat(ids(reportController.getTreeNodes("-1", null, null, null, null, null, request)))
                .contains(second).doesNotContain(first);
        assertThat(ids(reportController.getTreeNodes(second.toString(), null, null, null, null, null, request))).isEmpty();
    }

    /** D2: pick the business object, save a new report, open its definition, change and save it again. */
    @Test
    void designsAndSavesAReport() throws Exception {
        assertThat(domainController.findUserBusinessObjects().getRecords()).extracting(MetaObjectModelDTO::getId)
                .contains(fixture.businessObjectId);
        Long reportId = saveReport(fixture.name + " design", null);

        ClientReport definition = reportController.getReportDefinition(reportId, request);
        assertThat(definition.getClientQueryModel().getSelections()).extracting(ClientSelection::getLogicalColumnId)
                .containsExactly(fixture.columns.get("REGION"), fixture.columns.get("AMOUNT"));
        // The displayed query text is expected to name the SALES table that the business object
        // was built from.
        assertThat(queryResultHandler.getDisplayQuery(definition.getClientQueryModel())).contains("SALES");

        // Removing index 1 drops AMOUNT and keeps REGION. When read back under the same report id,
        // the saved definition must show the new name and a single selection.
        definition.getClientQueryModel().getSelections().remove(1);
        definition.setName(fixture.name + " design 2");
        reportController.saveReport(definition, null, null);
        ClientReport saved = reportController.getReportDefinition(reportId, request);
        assertThat(saved.getName()).isEqualTo(fixture.name + " design 2");
        assertThat(saved.getClientQueryModel().getSelections()).hasSize(1);
    }

    /** D3: run the query model against the customer database and get its rows. */
    @Test
    void runsAReportAndShowsItsData() throws Exception {
        ClientQueryModel query = fixture.query("REGION", "AMOUNT");
        // Each query run gets a fresh mock session.
        QueryResult result = queryResultHandler.getQueryResult(query, new MockHttpSession());
        assertThat(result.getError()).isNull();
        // Expects three rows for the three inserted SALES rows, each with a REGION and an AMOUNT
        // value, and column headers named after the selections.
        assertThat(result.getData().length).isEqualTo(3);
        assertThat(result.getData()[0]).hasSize(2);
        assertThat(result.getColumns()).extracting(c -> c.get("text")).containsExactly("REGION", "AMOUNT");

        // An IN constraint on the REGION selection with the single value North keeps rows 1 and 3,
        // so the first value of each remaining row is North, twice.
        ClientConstraint north = new ClientConstraint();
        north.setClientSelection(query.getSelections().get(0));
        north.setOperator("IN");
        north.setValues(List.of("North"));
        north.setValueType(1);
        query.getConstraints().add(north);
        Object[][] rows = queryResultHandler.getQueryResult(query, new MockHttpSession()).getData();
        assertThat(Arrays.stream(rows).map(row -> row[0])).containsExactly("North", "North");
    }

    /** An image widget whose file name holds a dot before its extension keeps that extension. */
    @Test
    void uploadsAnImageWidgetWithADotInItsName() throws Exception {
        // The upload name company.logo.png has a dot before its extension, and the stored file
        // name that comes back must still end in .png.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        Map<String, Object> upload = reportController
                .uploadImageWidgetFileToServer(new MockMultipartFile("fileUpload", "company.logo.png", "image/png",
                        png.toByteArray()))
                .getResult();
        assertThat((String) upload.get("fileName")).endsWith(".png");
    }

    /** D4: upload an image widget, save a dashboard with a report part and the image, open it again. */
    @Test
    void designsAndSavesADashboard() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        Map<String, Object> upload = reportController
                .uploadImageWidgetFileToServer(new MockMultipartFile("fileUpload", "logo.png", "image/png", png.toByteArray()))
                .getResult();
        // Reading the widget by its stored name must give a data URL, with a space after the
        // comma, that holds exactly the uploaded PNG bytes.
        assertThat(reportController.getImageWidgetPic((String) upload.get("fileName")))
                .isEqualTo("data:image/png;base64, " + Base64.getEncoder().encodeToString(png.toByteArray()));

        // The page holds the report part first and the image part second, and the read-back checks
        // below depend on that order.
        ClientDashboardPart reportPart = new ClientDashboardPart();
        reportPart.setReport(fixture.report("part", "REGION", "AMOUNT"));
        DashboardImageWidget image = new DashboardImageWidget();
        image.setUploadFilePath((String) upload.get("filePath"));
        ClientDashboardPart imagePart = new ClientDashboardPart();
        imagePart.setWidgetDef(image);
        ClientDashboardGroup page = new ClientDashboardGroup();
        page.setName("Page 1");
        page.getParts().addAll(List.of(reportPart, imagePart));
        ClientDashboard dashboard = new ClientDashboard();
        dashboard.setName(fixture.name + " dashboard");
        dashboard.setReportType("dashboard");
        // The dashboard is placed in a new folder named from fixture.name, and its returned id is
        // used to read the definition back.
        dashboard.setFolderId(folder(fixture.name + " dashboards"));
        dashboard.getDashboardGroups().add(page);
        Long dashboardId = reportController.saveDashboard(dashboard, null, null).getReportId();

        List<ClientDashboardPart> parts = reportController.getDashboardDefinition(dashboardId).getDashboardGroups().get(0)
                .getParts();
        assertThat(parts).hasSize(2);
        ClientQueryModel partQuery = parts.get(0).getReport().getClientQueryModel();
        assertThat(partQuery.getSelections()).hasSize(2);
        // After the round trip the report part's query must still run and return the three SALES
        // rows. The image part must come back with an embedded PNG data URL built from the
        // uploaded file path.
        assertThat(queryResultHandler.getQueryResult(partQuery, new MockHttpSession()).getData().length).isEqualTo(3);
        assertThat(((DashboardImageWidget) parts.get(1).getWidgetDef()).getImageUrl()).startsWith("data:image/png;base64,");
    }

    /** A dashboard image widget embeds its picture from the upload folder only, not from another server folder. */
    @Test
    void savesADashboardImageWidgetOnlyFromTheUploadFolder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // The picture is written outside the upload folder, under home(), and its full path is set
        // as the widget's upload path.
        Path elsewhere = Files.write(home().resolve(fixture.name + ".png"), png.toByteArray());
        DashboardImageWidget image = new DashboardImageWidget();
        image.setUploadFilePath(elsewhere.toString());
        ClientDashboardPart imagePart = new ClientDashboardPart();
        imagePart.setWidgetDef(image);
        ClientDashboardGroup page = new ClientDashboardGroup();
        page.setName("Page 1");
        page.getParts().add(imagePart);
        ClientDashboard dashboard = new ClientDashboard();
        dashboard.setName(fixture.name + " image elsewhere");
        dashboard.setReportType("dashboard");
        dashboard.setFolderId(folder(fixture.name + " images"));
        dashboard.getDashboardGroups().add(page);
        Long dashboardId = reportController.saveDashboard(dashboard, null, null).getReportId();

        ClientDashboardPart saved = reportController.getDashboardDefinition(dashboardId).getDashboardGroups().get(0)
                .getParts().get(0);
        // A picture taken from outside the upload folder must not be embedded, so the saved widget
        // comes back with no image URL.
        assertThat(((DashboardImageWidget) saved.getWidgetDef()).getImageUrl()).isNull();
    }
}
