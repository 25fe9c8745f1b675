/*
 * Exercises the external plugin controllers through Spring-injected beans. A tiny plugin class is
 * compiled at test time and packed into a zip, then uploaded or saved, registered as a job and run
 * through OrbitProcessExec. Other tests sign in as a second user to check that only the owner may
 * remove or change a plugin. They also check that a plugin still referenced as a favorite cannot
 * be removed and keeps its job, and that the generic controller invokes only public methods of the
 * plugin's own classes. Each plugin name carries System.nanoTime so successive saves get distinct
 * names.
 */
package com.mivirel.reporting.externalplugin.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;

import com.mivirel.reporting.JobRunSupport;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.dto.CustomJobOrReportDTO;
import com.mivirel.reporting.externalplugin.controller.request.BaseExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.request.CreateExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.executor.OrbitProcessExec;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.controllers.TestUsers;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.validation.BeanPropertyBindingResult;

/** Upload a PF4J plugin, register its program as a job (a second registration is refused) and run it (E5). */
class ExternalPluginJobsTest extends JobRunSupport {

    /**
     * The class named by plugin.txt and by each program entry; it must match the package and class
     * declared in PLUGIN_SOURCE.
     */
    private static final String PLUGIN_CLASS = "tinyplugin.TinyPlugin";
    /**
     * executeProcess writes a temp file naming the plugin_id job parameter, records that file as
     * the process output and saves the process, which the run test reads back. greet is public and
     * greeting private, for the generic controller test.
     */
    private static final String PLUGIN_SOURCE = "package tinyplugin;\n"
            + "public class TinyPlugin extends com.mivirel.reporting.externalplugin.executor.PluginBase {\n"
            + "  public boolean executeProcess() throws Exception {\n"
            + "    java.nio.file.Path out = java.nio.file.Files.createTempFile(\"tiny-plugin\", \".txt\");\n"
            + "    java.nio.file.Files.writeString(out, \"tiny plugin ran for plugin \" + jobParams.get(\"plugin_id\"));\n"
            + "    process.setOutputFilePath(out.toString());\n"
            + "    processService.saveOrbitProcess(process);\n"
            + "    return true;\n"
            + "  }\n"
            + "  public String greet(String name) { return greeting() + name; }\n"
            + "  private String greeting() { return \"hello \"; }\n"
            + "}\n";

    @Autowired
    private ExternalPluginController externalPluginController;

    @Autowired
    private ExternalPluginGenericController externalPluginGenericController;

    @Autowired
    private UserService userService;

    @Autowired
    private MetaObjectService metaObjectService;

    @Autowired
    private UserRepository userRepository;

    /** Compiles the plugin class against the server classes and zips it with its plugin.txt, as classes and as a jar. */
    private static byte[] buildPlugin(Path dir) throws Exception {
        Path source = Files.createDirectories(dir.resolve("src/tinyplugin")).resolve("TinyPlugin.java");
        Files.writeString(source, PLUGIN_SOURCE);
        Path classes = Files.createDirectories(dir.resolve("classes"));
        // Compiling against the test JVM's own class path lets the source resolve PluginBase and
        // what it uses. With null streams the compiler uses the standard console streams, and it
        // returns 0 only on success.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-classpath", System.getProperty("java.class.path"),
                "-d", classes.toString(), source.toString());
        assertThat(rc).isZero();
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // First an inner jar holding just the compiled class is built in memory; closing the
        // stream writes the zip directory before the bytes are read.
        try (ZipOutputStream out = new ZipOutputStream(jar)) {
            out.putNextEntry(new ZipEntry("tinyplugin/TinyPlugin.class"));
            out.write(Files.readAllBytes(classes.resolve("tinyplugin/TinyPlugin.class")));
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The outer zip carries the jar, a plugin.txt whose JobClass line names the plugin class,
        // and the same class again under classes/ with explicit directory entries.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("tinyplugin.jar"));
            out.write(jar.toByteArray());
            out.putNextEntry(new ZipEntry("plugin.txt"));
            out.write(("JobClass=" + PLUGIN_CLASS + "\nversion=1.0\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("classes/"));
            out.putNextEntry(new ZipEntry("classes/tinyplugin/"));
            out.putNextEntry(new ZipEntry("classes/tinyplugin/TinyPlugin.class"));
            out.write(Files.readAllBytes(classes.resolve("tinyplugin/TinyPlugin.class")));
        }
        return zip.toByteArray();
    }

    @Test
    void anUploadedPluginIsRegisteredAsAJobAndRuns(@TempDir Path dir) throws Exception {
        // Upload, save, registration and the run all happen as ADMIN.
        signInAs(ADMIN);
        String name = "tiny-plugin-" + System.nanoTime();
        byte[] archive = buildPlugin(dir);
        BaseExternalPluginRequestDTO upload = new BaseExternalPluginRequestDTO();
        upload.setName(name);
        upload.setFile(new MockMultipartFile("file", name + ".zip", "application/zip", archive));
        // The upload result is expected to report, under jobclass, the class named in the
        // archive's plugin.txt.
        ExtDirectFormPostResult uploaded = externalPluginController.uploadPlugin(upload, new BeanPropertyBindingResult(upload, "upload"));
        assertThat(uploaded.getResult()).containsEntry("jobclass", PLUGIN_CLASS);

        CreateExternalPluginRequestDTO create = new CreateExternalPluginRequestDTO();
        create.setName(name);
        create.setDescription("tiny plugin");
        // The saved plugin refers to the uploaded archive by its file name instead of carrying the
        // file again.
        create.setSavedFile(name + ".zip");
        // Each program is a map of settings; this one is a JAVA program whose job class is the
        // plugin class.
        create.setPrograms(List.of(Map.of("jobclass", PLUGIN_CLASS, "programtype", "JAVA", "javascriptmain", "main.js")));
        Long pluginId = externalPluginController.saveExternalPlugin(create).getId();
        assertThat(externalPluginController.findAll().getRecords()).anyMatch(p -> pluginId.equals(p.getId()));

        externalPluginController.registerAsJob(pluginId, List.of(name));
        // A second registration of the same plugin must fail with exactly this message, so a
        // plugin's jobs are created only once.
        assertThatThrownBy(() -> externalPluginController.registerAsJob(pluginId, List.of(name)))
                .hasMessage("Plugin Job are already registered!");
        // The single registered job's id is used both to fetch its scripts and as the job id of
        // the run below.
        CustomJobOrReportDTO job = externalPluginController.getExternalPluginJobs(pluginId).getRecords().iterator().next();
        Map<String, Object> scripts = externalPluginController.getPluginScripts(job.getId());
        assertThat(scripts).containsEntry("plugin_jobclass", PLUGIN_CLASS);

        // The run goes through OrbitProcessExec, with plugin id, program type and class nested
        // under externalPluginJobParams and then plugin_exec_params. The plugin writes the
        // plugin_id it receives into its output file.
        OrbitProcess run = orbitProcess(OrbitProcessExec.class.getName(), name, Map.of("externalPluginJobParams",
                Map.of("plugin_exec_params", Map.of("plugin_id", pluginId.toString(), "programtype", "JAVA", "plugin_jobclass", PLUGIN_CLASS))));
        run.setJobId(job.getId());
        Process process = runNow(run);
        assertThat(process.getStatus()).isEqualTo("SUCCESS");
        // The file content shows that the compiled class itself ran and received this plugin's id.
        assertThat(Files.readString(Path.of(process.getOutputFilePath()))).isEqualTo("tiny plugin ran for plugin " + pluginId);

        MockHttpServletResponse download = new MockHttpServletResponse();
        externalPluginController.templateGetFileDownload(pluginId, download);
        // The download must return the uploaded archive byte for byte.
        assertThat(download.getContentAsByteArray()).isEqualTo(archive);
    }

    /** A plugin is removed by the user it belongs to, not by any other signed-in user. */
    @Test
    void onlyTheOwnerRemovesAPlugin(@TempDir Path dir) throws Exception {
        signInAs(ADMIN);
        Long pluginId = savedPlugin(dir);
        // The plugin belongs to ADMIN; a different active user obtained through TestUsers signs in
        // to try to remove it.
        signInAs(TestUsers.activeUser(userService, userRepository, "e5").getLogin());
        // A non-owner's remove is refused by an exception, not by a failed status.
        assertThatThrownBy(() -> externalPluginController.remove(pluginId)).isInstanceOf(UnAuthorizedOrbitActionException.class);

        signInAs(ADMIN);
        // When the owner removes the plugin, the result map reports success.
        assertThat(externalPluginController.remove(pluginId)).containsEntry("status", "success");
    }

    /** A plugin that another row still refers to stays whole: its registered jobs are not deleted either. */
    @Test
    void aPluginThatCannotBeRemovedKeepsItsJobs(@TempDir Path dir) throws Exception {
        signInAs(ADMIN);
        Long pluginId = savedPlugin(dir);
        externalPluginController.registerAsJob(pluginId, List.of("tiny-job-" + pluginId));
        // Saving the plugin as a favorite is what keeps it referenced in this test.
        metaObjectService.saveAsFavorite(pluginId);

        // A blocked removal reports failed in its status map instead of throwing, and the one job
        // registered above is still listed.
        assertThat(externalPluginController.remove(pluginId)).containsEntry("status", "failed");
        assertThat(externalPluginController.getExternalPluginJobs(pluginId).getRecords()).hasSize(1);
    }

    /** A plugin is changed by the user it belongs to, not by any other signed-in user. */
    @Test
    void onlyTheOwnerChangesAPlugin(@TempDir Path dir) throws Exception {
        signInAs(ADMIN);
        Long pluginId = savedPlugin(dir);
        signInAs(TestUsers.activeUser(userService, userRepository, "e5").getLogin());
        CreateExternalPluginRequestDTO change = new CreateExternalPluginRequestDTO();
        // The change targets the owner's plugin id; both the update path and the save path must
        // refuse the non-owner.
        change.setId(pluginId);
        change.setName("taken over");
        assertThatThrownBy(() -> externalPluginController.update(change, new BeanPropertyBindingResult(change, "change")))
                .isInstanceOf(UnAuthorizedOrbitActionException.class);
        assertThatThrownBy(() -> externalPluginController.saveExternalPlugin(change)).isInstanceOf(UnAuthorizedOrbitActionException.class);

        signInAs(ADMIN);
        // The stored name still has its original prefix, so neither refused call changed the
        // plugin.
        assertThat(externalPluginController.getExternalPlugin(pluginId).getName()).startsWith("tiny-plugin-");
    }

    /** The plugin's page calls public methods of the plugin's own classes, and nothing else. */
    @Test
    void theGenericControllerCallsPublicMethodsOfThePluginsOwnClassesOnly(@TempDir Path dir) throws Exception {
        signInAs(ADMIN);
        Long pluginId = savedPlugin(dir);
        // A public method of the plugin class is called with the given arguments, and its return
        // value is passed back.
        assertThat(callPlugin(pluginId, PLUGIN_CLASS, "greet", "Ann")).isEqualTo("hello Ann");
        // greeting is private, so it is reported as not defined rather than invoked.
        assertThatThrownBy(() -> callPlugin(pluginId, PLUGIN_CLASS, "greeting")).hasMessage("methods not defined!");
        // A JDK class outside the plugin is refused with UnAuthorizedOrbitActionException, even
        // though its method is public.
        assertThatThrownBy(() -> callPlugin(pluginId, "java.util.ArrayList", "size"))
                .isInstanceOf(UnAuthorizedOrbitActionException.class);
    }

    /**
     * The generic controller takes one request map: plugin_id as a string, the class name, the
     * method name and the argument list.
     */
    private Object callPlugin(Long pluginId, String classname, String method, Object... arguments) throws Exception {
        return externalPluginGenericController.getExternalData(Map.of("plugin_id", pluginId.toString(), "classname", classname,
                "method", method, "arguments", List.of(arguments)));
    }

    /**
     * Saves a plugin in one step, with the archive attached directly instead of uploaded first,
     * and returns its id. The plugin is neither registered as a job nor run here.
     */
    private Long savedPlugin(Path dir) throws Exception {
        String name = "tiny-plugin-" + System.nanoTime();
        CreateExternalPluginRequestDTO create = new CreateExternalPluginRequestDTO();
        create.setName(name);
        create.setFile(new MockMultipartFile("file", name + ".zip", "application/zip", buildPlugin(dir)));
        create.setPrograms(List.of(Map.of("jobclass", PLUGIN_CLASS, "programtype", "JAVA")));
        return externalPluginController.saveExternalPlugin(create).getId();
    }
}
