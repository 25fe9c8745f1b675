/*
 * Tests the cloud data source controller in three independent cases, each naming its records with
 * System.nanoTime so they can be picked out of the shared lists. The first saves a Fusion and a
 * NetSuite data source and reads them back through both the cloud and the general data source
 * controllers. The second checks that a source appears once while an extra user exists. The third
 * checks that a second user cannot load the first user's NetSuite source.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CloudDataSourceJobsTest extends OrbitApplicationTest {

    @Autowired
    private CloudDataSourceController cloudDataSourceController;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private DataSourceController dataSourceController;

    /**
     * C2 (local part, no Fusion/NetSuite server): save a Fusion and a NetSuite data source, list them and load them
     * back; a Fusion data source without its service endpoints is refused before any call to Fusion.
     */
    @Test
    void savesListsAndLoadsCloudDataSources() {
        signInAs(ADMIN);
        String name = "c2-" + System.nanoTime();
        FusionDataSourceSaveRequestDTO fusion = new FusionDataSourceSaveRequestDTO();
        fusion.setCloudDataSourceType(CloudDataSourceType.FUSION);
        fusion.setName(name + "-fusion");
        fusion.setFusionUrl("https://fusion.example.com");
        fusion.setFusionUserName("bi");
        fusion.setFusionPassword("secret");
        fusion.setAttributes(new HashMap<>());
        // With an empty attribute map, both the validation and the save answer with status
        // "failed".
        assertThat(cloudDataSourceController.validateFusionDataSource(fusion)).containsEntry("status", "failed");
        assertThat(cloudDataSourceController.saveFusionDataSource(fusion)).containsEntry("status", "failed");
        // A null id with the type "FUSION" returns a DTO holding default attributes. Copying them
        // into the request is what lets the second save below succeed.
        FusionCloudDataSourceDTO defaults = (FusionCloudDataSourceDTO) cloudDataSourceController
                .getCloudDataSourceById(null, "FUSION");
        fusion.setAttributes(defaults.getAttributes());
        assertThat(cloudDataSourceController.saveFusionDataSource(fusion)).containsEntry("status", "success");

        NetSuiteDataSourceSaveRequestDTO netSuite = new NetSuiteDataSourceSaveRequestDTO();
        netSuite.setCloudDataSourceType(CloudDataSourceType.NETSUITE);
        netSuite.setName(name + "-ns");
        netSuite.setAccountId("TSTDRV1");
        netSuite.setConsumerKey("ck");
        netSuite.setTokenKey("tk");
        assertThat(cloudDataSourceController.saveDataSource(netSuite)).containsEntry("status", "success");

        // Only names with this run's prefix are kept, so sources made by other tests do not affect
        // containsOnlyKeys.
        Map<String, CloudDataSourceDTO> saved = new HashMap<>();
        cloudDataSourceController.getAllCloudDataSources().stream().filter(ds -> ds.getName().startsWith(name))
                .forEach(ds -> saved.put(ds.getName(), ds));
        assertThat(saved).containsOnlyKeys(name + "-fusion", name + "-ns");
        // Cloud sources are also listed by the general data source controller.
        assertThat(dataSourceController.getAll().getRecords()).extracting(MetaObjectDTO::getName)
                .contains(name + "-fusion", name + "-ns");

        FusionCloudDataSourceDTO loaded = (FusionCloudDataSourceDTO) cloudDataSourceController
                .getCloudDataSourceById(saved.get(name + "-fusion").getId(), null);
        assertThat(loaded.getFusionUrl()).isEqualTo("https://fusion.example.com");
        // This endpoint attribute comes from the copied defaults, which shows they were stored
        // with the source.
        assertThat(loaded.getAttributes()).containsEntry("fusion-report-service-endpoint",
                "/xmlpserver/services/v2/ReportService");
        assertThat(cloudDataSourceController.getCloudDataSourceById(saved.get(name + "-ns").getId(), null)
                .getAccountId()).isEqualTo("TSTDRV1");
    }

    /** C2: with several users on the server, each data source of the user is listed once. */
    @Test
    void listsEachCloudDataSourceOnce() throws Exception {
        signInAs(ADMIN);
        // The extra active user exists only so that the listing runs with more than one user on
        // the server.
        TestUsers.activeUser(userService, userRepository, "c2");
        String name = "c2-once-" + System.nanoTime();
        NetSuiteDataSourceSaveRequestDTO netSuite = new NetSuiteDataSourceSaveRequestDTO();
        netSuite.setCloudDataSourceType(CloudDataSourceType.NETSUITE);
        netSuite.setName(name);
        netSuite.setAccountId("TSTDRV1");
        netSuite.setConsumerKey("ck");
        netSuite.setTokenKey("tk");
        assertThat(cloudDataSourceController.saveDataSource(netSuite)).containsEntry("status", "success");
        // containsOnlyOnce fails if the source is listed more than once, for example once per
        // user.
        assertThat(cloudDataSourceController.getAllCloudDataSources()).extracting(CloudDataSourceDTO::getName)
                .containsOnlyOnce(name);
    }

    /** C2: another user loading a user's NetSuite data source gets nothing, not its OAuth secrets. */
    @Test
    void anotherUserDoesNotLoadTheNetSuiteDataSourceOfAUser() throws Exception {
        signInAs(ADMIN);
        String name = "c2-own-" + System.nanoTime();
        NetSuiteDataSourceSaveRequestDTO netSuite = new NetSuiteDataSourceSaveRequestDTO();
        netSuite.setCloudDataSourceType(CloudDataSourceType.NETSUITE);
        netSuite.setName(name);
        netSuite.setAccountId("TSTDRV1");
        netSuite.setConsumerKey("ck");
        netSuite.setConsumerSecret("cs");
        netSuite.setTokenKey("tk");
        netSuite.setTokenSecret("ts");
        assertThat(cloudDataSourceController.saveDataSource(netSuite)).containsEntry("status", "success");
        // The id is found by exact name match, and orElseThrow fails the test if the save left no
        // such source.
        Long id = cloudDataSourceController.getAllCloudDataSources().stream().filter(ds -> name.equals(ds.getName()))
                .findFirst().orElseThrow().getId();
        // The owner gets the token secret back.
        assertThat(cloudDataSourceController.getCloudDataSourceById(id, null).getTokenSecret()).isEqualTo("ts");

        // After switching to a fresh user, the same id must load as null, not as a DTO with the
        // secrets.
        signInAs(TestUsers.activeUser(userService, userRepository, "c2").getLogin());
        assertThat(cloudDataSourceController.getCloudDataSourceById(id, null)).isNull();
    }
}
