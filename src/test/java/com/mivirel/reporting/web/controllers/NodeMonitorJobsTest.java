/*
 * Runs the node registration that NodeRegistryConfigRunner performs at start-up by swapping in
 * registry properties with the registry enabled, and restores the injected properties afterwards.
 * It then checks what the monitoring controllers report about this node. The first test goes on to
 * the log download, the publisher status, the public version and the diagnostics zip, which unzip
 * turns into a map from file name to text. The second test registers twice and then calls
 * onDestroy. The third compares the release notes download with the file on disk.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.api.controllers.OrbitPublicController;
import com.mivirel.reporting.domain.common.OrbitVersion;
import com.mivirel.reporting.dto.OrbitNodeStatusDTO;
import com.mivirel.reporting.node.registry.NodeRegistryConfigRunner;
import com.mivirel.reporting.node.registry.OrbitNodeRegistryProperties;
import com.mivirel.reporting.node.registry.entity.NodeRegistry;
import com.mivirel.reporting.node.registry.repository.NodeRegistryRepository;
import com.mivirel.reporting.remote.services.NodeNameType;
import com.mivirel.reporting.remote.services.NodeStatusType;
import com.mivirel.reporting.repositories.OrbitVersionRepository;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * B14: the node registers as at start-up with the registry enabled, the node list shows this combined node running,
 * its log is downloaded, the diagnostics bundle holds the node, property and version dumps without passwords, and
 * the public version is the newest installed one.
 */
class NodeMonitorJobsTest extends OrbitApplicationTest {

    @Autowired
    private OrbitNodeStatusController orbitNodeStatusController;

    @Autowired
    private PublisherRestController publisherRestController;

    @Autowired
    private SupportController supportController;

    @Autowired
    private OrbitPublicController orbitPublicController;

    @Autowired
    private OrbitVersionRepository orbitVersionRepository;

    @Autowired
    private NodeRegistryConfigRunner nodeRegistryConfigRunner;

    @Autowired
    private OrbitNodeRegistryProperties nodeRegistryProperties;

    @Autowired
    private NodeRegistryRepository nodeRegistryRepository;

    @Autowired
    private ReleaseNotesController releaseNotesController;

    @Test
    void showsNodesAndServesLogsDiagnosticsAndVersion() throws Exception {
        signInAs(ADMIN);
        // the start-up registration that orbit.instance.registry.enabled=true runs
        ReflectionTestUtils.setField(nodeRegistryConfigRunner, "nodeRegistryProperties",
                new OrbitNodeRegistryProperties(true, "DB"));
        try {
            // run is called with null arguments. The finally block puts the injected properties
            // back even if run throws, so other tests keep the original runner settings.
            nodeRegistryConfigRunner.run(null);
        } finally {
            ReflectionTestUtils.setField(nodeRegistryConfigRunner, "nodeRegistryProperties", nodeRegistryProperties);
        }
        // get(0) takes the first stored row, and the node list check below must then show exactly
        // one node.
        NodeRegistry registered = nodeRegistryRepository.findAll().get(0);
        assertThat(registered).returns("WEB", NodeRegistry::getNodeType).returns(true, NodeRegistry::isStatus);
        // The node list must hold exactly one entry: named WEB, running, and at the URL that was
        // registered.
        assertThat(orbitNodeStatusController.getNodeStatusDetails().getRecords()).singleElement()
                .returns(NodeNameType.WEB, OrbitNodeStatusDTO::getName)
                .returns(NodeStatusType.RUNNING, OrbitNodeStatusDTO::getStatus)
                .returns(registered.getUrl(), OrbitNodeStatusDTO::getNodeUrl);

        MockHttpServletResponse log = new MockHttpServletResponse();
        // logDownload writes the WEB node's log into the response with a Content-Disposition
        // header naming orbit.log.
        orbitNodeStatusController.logDownload(NodeNameType.WEB, log);
        assertThat(log.getHeader("Content-Disposition")).contains("orbit.log");
        // The log must already contain a line with Started.
        assertThat(log.getContentAsString()).contains("Started");
        assertThat(publisherRestController.getNodeStatus().getStatus()).isEqualTo(NodeStatusType.RUNNING);
        assertThat(publisherRestController.getNodeLogFile()).isNotEmpty();

        OrbitVersion version = new OrbitVersion();
        // The random eight-character suffix gives a version string that no earlier row holds.
        // dateInstalled set to now makes this the latest installed row.
        version.setOrbitVersion("9.2." + UUID.randomUUID().toString().substring(0, 8));
        version.setOrbitBuild("b14");
        version.setDateInstalled(new Date());
        version.setGlSenseName("GL Sense");
        version.setGlSenseVersion("1");
        version.setXlEdgeName("Excel Edge");
        version.setXlEdgeVersion("1");
        orbitVersionRepository.save(version);
        // The body is a map whose entry is read under the key verionInfo, spelt exactly as the
        // controller returns it. extracting then reads orbitVersion from that value.
        assertThat(((Map<?, ?>) orbitPublicController.getOrbitVersion().getBody()).get("verionInfo"))
                .extracting("orbitVersion").isEqualTo(version.getOrbitVersion());

        MockHttpServletResponse diagnostics = new MockHttpServletResponse();
        supportController.monitoringViewLogDownload(diagnostics);
        // unzip keys the files by base name, so the checks do not depend on the folders inside the
        // zip.
        Map<String, String> files = unzip(diagnostics.getContentAsByteArray());
        assertThat(files).containsKeys("WEB_info.txt", "system_properties.txt", "spring_properties.txt");
        assertThat(files.get("orbit_versions.txt")).contains(version.getOrbitVersion());
        // The properties dump must include orbit.instance.type and must not include
        // keystore.password.
        assertThat(files.get("spring_properties.txt")).contains("orbit.instance.type")
                .doesNotContain("keystore.password");
    }

    @Test
    void deregistersANodeThatRegisteredAgainAfterARestart() throws Exception {
        signInAs(ADMIN);
        // This is the same field swap as in the first test, restored in the finally block below.
        ReflectionTestUtils.setField(nodeRegistryConfigRunner, "nodeRegistryProperties",
                new OrbitNodeRegistryProperties(true, "DB"));
        try {
            // The second run stands for the node registering again after a restart, and onDestroy
            // then deregisters it.
            nodeRegistryConfigRunner.run(null);
            nodeRegistryConfigRunner.run(null);
            nodeRegistryConfigRunner.onDestroy();
        } finally {
            ReflectionTestUtils.setField(nodeRegistryConfigRunner, "nodeRegistryProperties", nodeRegistryProperties);
        }
        // After two registrations and one deregistration a single row remains, marked not running,
        // so the second run did not leave a second row.
        assertThat(nodeRegistryRepository.findAll()).singleElement().returns(false, NodeRegistry::isStatus);
    }

    @Test
    void downloadsTheReleaseNotes() throws Exception {
        MockHttpServletResponse notes = new MockHttpServletResponse();
        releaseNotesController.getNotes(notes);
        // The notes are compared with releases/1.0.0.txt, read relative to the working directory,
        // with its lines joined by CRLF.
        assertThat(notes.getContentAsString())
                .contains(String.join("\r\n", Files.readAllLines(Path.of("releases/1.0.0.txt"))));
    }

    /**
     * Reads every entry of an in-memory zip and decodes each entry's content as UTF-8.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Any folder path before the last slash is dropped, so two entries with the same
                // base name would leave only the later one in the map.
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }
}
