/*
 * Manages uploaded plugin archives for a reporting server and the "PLUGIN" jobs bound to them,
 * through Ext Direct calls and two plain HTTP download endpoints. An upload is first staged:
 * uploadPlugin writes the zip under a plugin_temp directory, unpacks it and returns the key/value
 * pairs from its plugin.txt, then saveExternalPlugin loads that staged file back and hands it to
 * the plugin service. registerAsJob turns a plugin program into a ConcurrentJob whose
 * PLUGIN_CONFIG holds the plugin id. getPluginJobs and getPluginScripts follow that id back to the
 * plugin. Extracted plugin contents are cached on disk under the reporting home "plugins"
 * directory, keyed by the plugin's last-modified timestamp, and clearPluginFolder drops that cache
 * when a job is registered.
 */
package com.mivirel.reporting.externalplugin.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.collaboration.tx.OrbitReadTransaction;
import com.mivirel.reporting.collaboration.tx.OrbitWriteTransaction;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.CustomJobOrReportDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ExternalPluginAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.ExternalPluginJobAuditTranslator;
import com.mivirel.reporting.externalplugin.controller.request.BaseExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.request.CreateExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.request.GetExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.response.ExternalPluginResponseDTO;
import com.mivirel.reporting.externalplugin.entity.ExternalPlugin;
import com.mivirel.reporting.externalplugin.exception.ExternalPluginException;
import com.mivirel.reporting.externalplugin.repository.ExternalPluginRepository;
import com.mivirel.reporting.externalplugin.service.IExternalPluginService;
import com.mivirel.reporting.externalplugin.service.impl.ObjectAdaptorUtils;
import com.mivirel.reporting.externalplugin.validator.ExternalPluginFileUploadValidator;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * Ext Direct controller whose write operations check permissions on the target object first. Index
 * 0 of the permission array guards edits and index 2 guards removal. Helpers from the base
 * controller supply the logged-in user's id and login.
 */
@Controller("ExternalPluginController")
public class ExternalPluginController extends AbstractExternalPluginBaseController {
    private static final Logger logger = LoggerFactory.getLogger(ExternalPluginController.class);

    @Autowired
    private ExternalPluginRepository externalPluginRepository;

    @Autowired
    private IExternalPluginService externalPluginService;

    @Autowired
    private ExternalPluginFileUploadValidator externalPluginFileUploadValidator;

    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private MetaObjectService metaObjectService;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private EventRegister<AuditEvent> auditEventRegister;

    /**
     * Root directory under which the "plugins" cache folder is created and filled by
     * extractPluginFolder.
     */
    @Value( "${orbit.reporting.home.path}" )
    private String orbitHomeDir;

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<ExternalPluginResponseDTO> findAll() {
        logger.debug("Fetching Plugin of owner [{}]", getLoggedInUserLogin());

        GetExternalPluginRequestDTO externalPluginRequestDTO = new GetExternalPluginRequestDTO();
        externalPluginRequestDTO.setUserId(getLoggedInUserId());
        externalPluginRequestDTO.setLogin(getLoggedInUserLogin());
        List<ExternalPluginResponseDTO> externalPluginRequestDTOs = null;
        try {
            externalPluginRequestDTOs = externalPluginService.findAllExternalPlugin(externalPluginRequestDTO);
            logger.info("Returning externalPlugin by user id [{}] and result size is [{}]", getLoggedInUserLogin(),
                    externalPluginRequestDTOs.size());
        } catch (ExternalPluginException e) {
            logger.error("Plugins does not exist due to", e);
            ExtDirectStoreResult<ExternalPluginResponseDTO> failed = new ExtDirectStoreResult<ExternalPluginResponseDTO>(
                    new ArrayList<ExternalPluginResponseDTO>());
            failed.setSuccess(false);
            return failed;

        }

        return new ExtDirectStoreResult<>(externalPluginRequestDTOs);
    }

    /**
     * Creates or edits a plugin from a form post, after the custom file validator adds its errors
     * to the same BindingResult as the annotation-driven validation.
     */
    @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).CREATE_JOB)")
    public ExtDirectFormPostResult save(@Validated CreateExternalPluginRequestDTO externalPluginRequestDTO,
            BindingResult bindingResult) throws UnAuthorizedOrbitActionException {
        /*
         * ExternalPluginRequest Validator
         */
        externalPluginFileUploadValidator.validate(externalPluginRequestDTO, bindingResult);
        // Only the error code on the "file" field is sent back to the form. When every error is on
        // another field the response still fails, but its "file" error carries an empty code.
        if (bindingResult.hasErrors()) {

            FieldError fieldError = bindingResult.getFieldError("file");
            String errorCode = "";
            if (null != fieldError) {
                errorCode = fieldError.getCode();
            }

            if (externalPluginRequestDTO.getFile() != null) {
                logger.warn("Plugin file upload [{}] failed due to file validation error [{}]",
                        externalPluginRequestDTO.getFile().getOriginalFilename(), errorCode);
                logger.warn("Plugin creation failed by user [{}] for file [{}]", getLoggedInUserLogin(),
                        externalPluginRequestDTO.getFile().getOriginalFilename());
            }
            ExtDirectFormPostResult resp = new ExtDirectFormPostResult(false);
            resp.addError("file", errorCode);
            return resp;
        }
        // Ids above zero denote an existing object, so only edits need the write permission in
        // slot 0. New plugins rely on the CREATE_JOB authority instead.
        if (externalPluginRequestDTO.getId() > 0L) {
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(externalPluginRequestDTO.getId()).getAccessPermissions();
            if (!accessPermissions[0]) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }
        // Owner fields are set from the session after validation, so any values posted by the
        // client are overwritten.
        externalPluginRequestDTO.setUserId(getLoggedInUserId());
        externalPluginRequestDTO.setLogin(getLoggedInUserLogin());
        logger.info("Creating plugin [{}] by logged in user email [{}]", externalPluginRequestDTO.getName(),
                getLoggedInUserLogin());

        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);

        try {
            // The returned id is only logged; the form result carries just the success flag.
            Long id = externalPluginService.saveExternalPlugin(externalPluginRequestDTO);
            logger.info("Returned plugin id from service is [{}]", id);
        } catch (ExternalPluginException e) {
            logger.error("Plugin save not proeccesed ", e);
            resp.setSuccess(false);
            return resp;

        }

        logger.info("Plugin successfully created by user id [{}]", getLoggedInUserLogin());
        return resp;
    }

    /**
     * Second half of the staged upload: savedFile is a file name that uploadPlugin wrote into the
     * plugin_temp directory. That file is wrapped as a MultipartFile so the service sees the same
     * shape as a direct form upload. Without a savedFile the DTO is saved as received. The saved
     * entity is reloaded and converted for the caller.
     */
    @ExtDirectMethod
    public BaseExternalPluginRequestDTO saveExternalPlugin(CreateExternalPluginRequestDTO externalPluginRequestDTO)
            throws Exception {
        if (externalPluginRequestDTO.getId() > 0L) {
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(externalPluginRequestDTO.getId()).getAccessPermissions();
            if (!accessPermissions[0]) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }

        String savedfile = externalPluginRequestDTO.getSavedFile();
        if (savedfile != null && savedfile.length() > 0) {
            String tempfolder = reportingProperties.getTemporaryFilesDirectory();
            if (!tempfolder.endsWith("/")) {
                tempfolder = tempfolder + "/";
            }
            // Built the same way uploadPlugin builds its staging path, so the two methods resolve
            // names against one directory.
            tempfolder = tempfolder + "/plugin_temp/";

            // Rejects names that would point outside the staging directory, such as
            // "../other.zip".
            File f = resolveInside(new File(tempfolder), savedfile);

            // The item's repository is the staged file's own folder, and its size hint is the file
            // length truncated to int. The bytes are then copied into the item's output stream so
            // the multipart wrapper can read them later.
            FileItem fileItem = new DiskFileItem("mainFile", Files.probeContentType(f.toPath()), false, f.getName(),
                    (int) f.length(), f.getParentFile());
            try (InputStream input = new FileInputStream(f);
                    OutputStream os = fileItem.getOutputStream()) {
                IOUtils.copy(input, os);
            } catch (IOException ex) {
                throw ex;
            }
            MultipartFile mfile = new CommonsMultipartFile(fileItem);
            externalPluginRequestDTO.setFile(mfile);
            // The service receives the staged name as the file name, not the name the browser
            // reported.
            externalPluginRequestDTO.setFileName(savedfile);
        }
        Long id = externalPluginService.saveExternalPlugin(externalPluginRequestDTO);
        externalPluginRequestDTO.setId(id);

        // Reloads by the id returned from the service so the response reflects what was stored.
        ExternalPlugin externalPlugin = externalPluginRepository.getOne(id);

        return externalPluginService.convertPluginToCustomObject(externalPlugin);
    }

    /**
     * getOne yields a lazy reference, so the read transaction keeps it loadable while the adaptor
     * reads its fields.
     */
    @OrbitReadTransaction
    @ExtDirectMethod(ExtDirectMethodType.FORM_LOAD)
    public ExternalPluginResponseDTO loadForm(@RequestParam("externalPluginId") long externalPluginId) {
        ExternalPlugin externalPlugin = externalPluginRepository.getOne(externalPluginId);

        return ObjectAdaptorUtils.transformToExternalPluginResponse(externalPlugin);
    }

    @ExtDirectMethod
    public ExternalPluginResponseDTO getExternalPlugin(Long jobId) {
        // Same transformation as loadForm, but without the read-transaction annotation.
        ExternalPlugin job = externalPluginRepository.getOne(jobId);
        return ObjectAdaptorUtils.transformToExternalPluginResponse(job);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
    public ExtDirectStoreResult<CustomJobOrReportDTO> getExternalPluginJobs(Long jobId) {

        Set<CustomJobOrReportDTO> metaObjects = getPluginJobs(jobId);

        return new ExtDirectStoreResult<>(metaObjects);
    }

    /**
     * Collects every PLUGIN job the current user can see that is bound to the given plugin. It
     * merges jobs the user owns, jobs shared directly with the user, and jobs shared with any of
     * the user's roles, both direct and inherited through groups. Any exception during the queries
     * or the merge is logged and the set gathered so far is returned.
     */
    private Set<CustomJobOrReportDTO> getPluginJobs(Long jobId) {
        ExternalPlugin job = externalPluginRepository.getOne(jobId);

        User user = SecurityUtils.loggedInUser();

        // A set, so a job reachable through several sharing routes can collapse into one entry, as
        // far as the DTO's equality allows.
        Set<CustomJobOrReportDTO> metaObjects = new HashSet<>();

        try {

            Long userId = user.getId();
            // A role reached both directly and through a group is added twice; the list is only
            // used as a query argument.
            List<Long> roleIds = new ArrayList<>();
            Set<Role> userRoles = user.getRoles();
            for (Role role : userRoles) {
                roleIds.add(role.getId());
            }
            Set<Group> userGroups = user.getGroups();
            for (Group group : userGroups) {
                Set<Role> groupRoles = group.getRoles();
                for (Role role : groupRoles) {
                    roleIds.add(role.getId());
                }
            }
            List<CustomJobOrReportDTO> seededJobs = metaObjectRepository.findCustomJobs(userId);
            List<CustomJobOrReportDTO> sharedCustomJobsByUser = metaObjectRepository.findSharedCustomJobsByUser(userId);
            List<CustomJobOrReportDTO> sharedCustomJobsByRoles = null;
            // The role query runs only when there is at least one role id; otherwise the third
            // list stays null.
            if (CollectionUtils.isNotEmpty(roleIds)) {
                sharedCustomJobsByRoles = metaObjectRepository.findSharedCustomJobsByRole(userId, roleIds);
            }

            updatePluginJobWithPluginID(metaObjects, job, seededJobs);
            updatePluginJobWithPluginID(metaObjects, job, sharedCustomJobsByUser);
            updatePluginJobWithPluginID(metaObjects, job, sharedCustomJobsByRoles);

        } catch (Exception e) {

            logger.error("Exception occured in getAllCustomJobs method ", e);
        }

        return metaObjects;
    }

    /**
     * Adds to metaObjects each job in registeredjobs that is bound to the plugin. Non-PLUGIN job
     * types are skipped, and the type comparison ignores case. A job is bound when its JOB_CONFIG
     * text has a line plugin_id=<id>, or failing that when its PLUGIN_CONFIG map has that key with
     * the same value. Each candidate job is reloaded as a ConcurrentJob to read these properties.
     */
    private void updatePluginJobWithPluginID(Set<CustomJobOrReportDTO> metaObjects, ExternalPlugin job,
            List<CustomJobOrReportDTO> registeredjobs) {
        for (int i = 0; i < registeredjobs.size(); i++) {
            CustomJobOrReportDTO customJob = registeredjobs.get(i);
            if (customJob.getJobType() == null || !customJob.getJobType().toUpperCase().equals("PLUGIN")) {
                continue;
            }
            boolean is_binded_job = false;
            ConcurrentJob cjob = (ConcurrentJob) metaObjectRepository.getOne(customJob.getId());
            String config = cjob.getProperty("JOB_CONFIG") != null ? cjob.getProperty("JOB_CONFIG").toString() : null;
            if (config != null && config.length() > 0) {
                // JOB_CONFIG is treated as newline-separated key=value text. Blank lines and lines
                // starting with '#' are ignored.
                StringTokenizer st = new StringTokenizer(config, "\n");
                while (st.hasMoreTokens()) {
                    String t = st.nextToken();
                    if (t.length() <= 0 || t.startsWith("#")) {
                        continue;
                    }
                    // indexOf above zero requires a non-empty key. Keys and values are not
                    // trimmed, so "plugin_id=42" binds plugin 42 while "plugin_id = 42" does not.
                    if (t.indexOf("=") > 0) {
                        String k = t.substring(0, t.indexOf("="));
                        String v = t.substring(t.indexOf("=") + 1);

                        if (k.equals("plugin_id")) {
                            logger.debug("has plugin id");
                            if (v.equals(Long.toString(job.getId()))) {
                                is_binded_job = true;
                                // The first matching line decides. Later plugin_id lines are not
                                // read.
                                break;
                            }
                        }
                    }
                }
            }

            if (!is_binded_job) {
                // Fallback for jobs created by registerJob, which store the plugin id only in the
                // PLUGIN_CONFIG map.
                if (cjob.getProperty("PLUGIN_CONFIG") != null) {
                    Map<String, String> plugin_config = (Map<String, String>) cjob.getProperty("PLUGIN_CONFIG");

                    if (plugin_config.containsKey("plugin_id") && plugin_config.get("plugin_id").equals(Long.toString(job.getId()))) {
                        is_binded_job = true;
                    }
                }
            }

            if (is_binded_job) {
                metaObjects.add(customJob);
            }
        }
    }

    /**
     * Updates plugin metadata from a form post. It uses the same "file" error reporting as save,
     * then requires edit permission on the id.
     */
    @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
    public ExtDirectFormPostResult update(@Validated BaseExternalPluginRequestDTO requestDTO, BindingResult bindingResult)
            throws IOException, UnAuthorizedOrbitActionException {
        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(false);
        if (bindingResult.hasErrors()) {

            FieldError fieldError = bindingResult.getFieldError("file");
            String errorCode = "";
            if (null != fieldError) {
                errorCode = fieldError.getCode();
            }

            if (requestDTO.getFile() != null) {
                logger.warn("Plugin file upload [{}] failed due to file validation error [{}]",
                        requestDTO.getFile().getOriginalFilename(), errorCode);
                logger.warn("Plugin creation failed by user [{}] for file [{}]", getLoggedInUserLogin(),
                        requestDTO.getFile().getOriginalFilename());
            }
            resp = new ExtDirectFormPostResult(false);
            resp.addError("file", errorCode);
            return resp;
        }

        // Unlike save, the permission check runs for every id, including zero.
        boolean[] accessPermissions = metaObjectService.getAccessPermissions(requestDTO.getId()).getAccessPermissions();
        if (!accessPermissions[0]) {
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        logger.info("Update plugin [{}] by logged in user email [{}]", requestDTO.getName(), getLoggedInUserLogin());
        resp = new ExtDirectFormPostResult(true);
        try {
            // The response's success flag is whatever the service reports. A thrown
            // ExternalPluginException also yields false.
            boolean is_success = externalPluginService.updateExternalPlugin(requestDTO);
            resp.setSuccess(is_success);
            if (is_success) {
                logger.info("plugin update successfully {}", requestDTO.getId());
            }
        } catch (ExternalPluginException e) {
            logger.error("Plugin update not proeccesed", e);
            resp.setSuccess(false);

        }

        logger.info("Plugin successfully updated by user id [{}]", getLoggedInUserLogin());

        return resp;

    }

    /**
     * Deletes a plugin together with every job bound to it that the current user can see. It needs
     * permission slot 2 on the plugin. The result map's status and msg fields report the outcome
     * instead of an exception.
     */
    @ExtDirectMethod
    @OrbitWriteTransaction
    public Map<String, String> remove(Long externaPluginId) throws UnAuthorizedOrbitActionException {
        boolean[] accessPermissions = metaObjectService.getAccessPermissions(externaPluginId).getAccessPermissions();
        if (!accessPermissions[2]) {
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }

        Map<String, String> resultMap = new HashMap<>();
        try {

            // Bound jobs are deleted before the plugin itself, so the plugin row is removed only
            // after its jobs.
            Set<CustomJobOrReportDTO> metaobjects = getPluginJobs(externaPluginId);
            for (CustomJobOrReportDTO job : metaobjects) {
                metaObjectRepository.deleteById(job.getId());
            }

            ExternalPlugin externalPlugin = externalPluginRepository.getOne(externaPluginId);
            // The audit context is captured while the entity still exists, before deleteById
            // removes it.
            EventContext eventContext = new ExternalPluginAuditTranslator(null, externalPlugin, AuditActionType.EXTERNAL_PLUGIN,
                    "External Plugin deleted", AuditChangeType.DELETE).getContext();

            externalPluginRepository.deleteById(externaPluginId);
            // Flushing inside the try makes constraint failures from the deletes surface here,
            // where the catch can report them, rather than at commit.
            externalPluginRepository.flush();
            AuditEventBuilder builder = new AuditEventBuilder(eventContext);
            auditEventRegister.register(builder);

            resultMap.put("status", "success");
            resultMap.put("msg", "Successfully removed plugin!");

        } catch (Exception e) {
            // Marks the surrounding write transaction for rollback, so the job deletions above are
            // undone too. Any failure is reported to the client as a dependency problem.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            resultMap.put("status", "failed");
            resultMap.put("msg", "Unable to delete plugin, Dependencies found!!");
            logger.debug("Exception occured while removing plugin with id = {}", externaPluginId, e);

        }
        return resultMap;
    }

    @ExtDirectMethod
    public Map<String, String> registerAsJob(Long externalPluginId, List<String> programnames) throws Exception {

        Map<String, String> resultMap = new HashMap<>();
        ExternalPlugin plugin = externalPluginRepository.getOne(externalPluginId);

        List<Map<String, String>> programs = (List<Map<String, String>>) plugin.getProperty("PROGRAMS");
        Set<String> appl = new HashSet<>();
        List<CustomJobOrReportDTO> customjobs = metaObjectRepository.findCustomJobs(getLoggedInUserId());
        Set<String> customjobnames = new HashSet<>();
        int i = 0;
        for (i = 0; i < customjobs.size(); i++) {
            CustomJobOrReportDTO job = customjobs.get(i);
            if (job.getJobType().equalsIgnoreCase("PLUGIN")) {
                customjobnames.add(job.getName());
            }
        }
        boolean has_error = false;
        for (i = 0; i < programnames.size(); i++) {
            appl.add(programnames.get(i));
            if (customjobnames.contains(programnames.get(i))) {
                has_error = true;
            }
        }

        if (!has_error) {

            if (programs.size() > 0) {

                registerJob(plugin, programnames.get(0), programs.get(0));
            }

            resultMap.put("status", "success");
            resultMap.put("msg", "Successfully registered plugin!");

        } else {
            // A name clash is reported as a thrown exception rather than through the status field
            // used on success.
            throw new Exception("Plugin Job are already registered!");
        }

        return resultMap;
    }

    @ExtDirectMethod
    public Map<String, Object> getPluginScripts(Long pluginJobId) throws Exception {
        Map<String, Object> result = new HashMap<>();
        ConcurrentJob concurrentJob = (ConcurrentJob) metaObjectRepository.getOne(pluginJobId);
        Map<String, String> config_params = concurrentJob.isPropertyExist("PLUGIN_CONFIG")
                ? (Map<String, String>) concurrentJob.getProperty("PLUGIN_CONFIG") : null;
        if (config_params != null) {
            for (String k : config_params.keySet()) {
                result.put(k, config_params.get(k));
            }
        }
        Object o_job_config = concurrentJob.getProperty("JOB_CONFIG");

        // Unlike the binding check, keys and values here are trimmed and comment lines are not
        // skipped. For example, " mode = Batch " becomes mode -> Batch.
        Map<String, String> job_config_params = new HashMap<>();
        if (o_job_config != null) {
            String job_config = (String) o_job_config;

            if (job_config != null && job_config.length() > 0) {
                StringTokenizer st = new StringTokenizer(job_config, "\n");
                while (st.hasMoreTokens()) {
                    String line = st.nextToken();
                    if (line.length() > 0 && line.indexOf("=") > 0) {
                        String k = line.substring(0, line.indexOf("="));
                        String v = line.substring(line.indexOf("=") + 1);
                        job_config_params.put(k.trim(), v.trim());
                    }
                }
            }
        }

        // Read again directly from the job. Unlike the guarded copy above, this read assumes the
        // property is present.
        Map<String, String> plugin_config = (Map<String, String>) concurrentJob.getProperty("PLUGIN_CONFIG");

        String javascriptload = null;
        if (plugin_config.containsKey("javascriptload")) {
            javascriptload = plugin_config.get("javascriptload");
        }

        long pluginid = Long.parseLong((String) result.get("plugin_id"));

        ExternalPlugin plugin = externalPluginRepository.getOne(pluginid);

        // An empty javascriptxtype is treated the same as a missing one, which triggers the lookup
        // below.
        String javascriptxtype = result.containsKey("javascriptxtype") ? (String) result.get("javascriptxtype") : null;
        javascriptxtype = javascriptxtype == null || javascriptxtype.length() <= 0 ? null : javascriptxtype;
        // Falls back to keys of the plugin's first program shaped like
        // "javascriptxtype@name(value)". The job's config value for name is lowercased and
        // compared with value. For example, key javascriptxtype@mode(batch) with job line
        // mode=Batch matches, setting javascriptxtype to that key's value, javascriptmodule to
        // "Batch" and module_type to "batch". The first matching key in the map's iteration order
        // wins.
        if (javascriptxtype == null) {
            List<Map<String, Object>> plugin_programs = (List<Map<String, Object>>) plugin.getProperty("PROGRAMS");
            Map<String, Object> plugin_props = new HashMap<>();
            if (plugin_programs.size() > 0) {
                plugin_props = plugin_programs.get(0);
            }
            Iterator<String> itr = plugin_props.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                if (key.startsWith("javascriptxtype@")) {
                    String kvalue = key.substring(key.indexOf("@") + 1);
                    if (kvalue.indexOf("(") > -1) {
                        String kname = kvalue.substring(0, kvalue.indexOf("("));
                        // Drops the last character as the closing parenthesis. Whatever it is, it
                        // is removed.
                        String kvar = kvalue.substring(kvalue.indexOf("(") + 1, kvalue.length() - 1);
                        if (job_config_params.containsKey(kname)) {
                            String mvar = job_config_params.get(kname);
                            if (mvar != null && kvar.equals(mvar.toLowerCase())) {
                                String tscripttype = (String) plugin_props.get(key);
                                result.put("javascriptxtype", tscripttype);
                                result.put("javascriptmodule", mvar);
                                result.put("module_type", kvar);
                                break;
                            }
                        }
                    }
                }
            }
        }

        List<String> script_contents = new ArrayList<>();
        // Ensures the archive is extracted and returns the folder. Scripts are read only from its
        // "javascript" subfolder.
        String bfolder = extractPluginFolder(orbitHomeDir, plugin);
        File ffolder = new File(bfolder);
        File jsfolder = new File(ffolder, "javascript");
        if (jsfolder.exists()) {
            if (javascriptload != null && javascriptload.length() > 0) {
                // With an explicit comma-separated load list, scripts are returned in that order,
                // each resolved inside the javascript folder. Names are not trimmed, so "a.js,
                // b.js" looks for " b.js".
                String[] load_scripts = javascriptload.split(",");
                for (int i = 0; i < load_scripts.length; i++) {
                    File f = resolveInside(jsfolder, load_scripts[i]);
                    script_contents.add(readFile(f));
                }
            } else {
                // Without a load list every regular file in the folder is read. Subfolders are
                // skipped, and the order is whatever listFiles returns.
                File[] mf = jsfolder.listFiles();
                for (int i = 0; i < mf.length; i++) {
                    if (mf[i].isFile()) {
                        script_contents.add(readFile(mf[i]));
                    }
                }
            }
        }

        result.put("script_contents", script_contents);

        result.put("status", "success");
        result.put("msg", "success");

        return result;
    }

    /**
     * Reads a text file with FileReader's default charset and ends every line, including the last,
     * with "\n". Windows line endings therefore come back as plain "\n".
     */
    private static String readFile(File f) {
        StringBuilder contentBuilder = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(f))) {

            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                contentBuilder.append(sCurrentLine).append("\n");
            }

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return contentBuilder.toString();
    }

    /**
     * Removes the cached archive copy and the extracted folder for the plugin's current timestamp,
     * so the next extractPluginFolder call rebuilds both from the stored attachment. The names
     * must match those built in extractPluginFolder.
     */
    private void clearPluginFolder(ExternalPlugin plugin) throws Exception {
        System.gc();
        String plugin_folder = orbitHomeDir;
        if (!plugin_folder.endsWith("/")) {
            plugin_folder = plugin_folder + "/";
        }
        plugin_folder = plugin_folder + "plugins";

        File t = new File(plugin_folder);
        t.mkdirs();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The archive copy is named after the attachment plus a 14-digit yyyyMMddHHmmss stamp of
        // the last modification. The folder uses the default locale name with the same stamp.
        String fname = plugin.getAttachmentName() + "_" + dateFormat.format(plugin.getLastModifiedDate());
        File mt = new File(t, fname);
        if (mt.exists()) {
            Files.delete(mt.toPath());
        }

        File mf = new File(t, plugin.getDefaultLocaleName() + "_" + dateFormat.format(plugin.getLastModifiedDate()));
        if (mf.exists()) {
            FileUtils.deleteDirectory(mf);
        }
    }

    /**
     * Returns the folder holding the plugin's unpacked archive, creating it on first use. The
     * existence of the timestamped archive copy marks the cache as filled. If that copy is
     * present, nothing is written or unpacked and the folder is assumed to exist. A newer
     * modification date yields new names, so stale copies are never reused.
     */
    public static String extractPluginFolder(String orbitHomeDir, ExternalPlugin plugin) throws Exception {
        String plugin_folder = orbitHomeDir;
        if (!plugin_folder.endsWith("/")) {
            plugin_folder = plugin_folder + "/";
        }
        plugin_folder = plugin_folder + "plugins";

        File t = new File(plugin_folder);
        t.mkdirs();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fname = plugin.getAttachmentName() + "_" + dateFormat.format(plugin.getLastModifiedDate());
        File mt = new File(t, fname);

        String mfolder = plugin.getDefaultLocaleName() + "_" + dateFormat.format(plugin.getLastModifiedDate());

        if (!mt.exists()) {
            // The stored attachment bytes are written out as the marker file and then unpacked
            // from memory, not from that file.
            byte[] bt = plugin.getAttachment();
            try (OutputStream os = new FileOutputStream(mt)) {
                os.write(bt);
            }
            File zt = new File(t, mfolder);
            if (!zt.exists()) {
                zt.mkdirs();
            }

            byte[] buffer = new byte[1024];
            InputStream targetStream = new ByteArrayInputStream(bt);
            ZipInputStream zis = new ZipInputStream(targetStream);
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                if (zipEntry.isDirectory()) {
                    // Directory entries are created directly. File entries go through newFile,
                    // which rejects entries that would land outside the target folder.
                    File zfolder = new File(zt.getAbsolutePath(), zipEntry.getName());
                    zfolder.mkdirs();
                } else {
                    File newFile = newFile(zt, zipEntry);
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }

                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
        }
        // Built from the configured home path with "/" separators, not from a canonical path.
        return plugin_folder + "/" + mfolder;
    }

    /**
     * Builds and saves a PLUGIN ConcurrentJob for one program map, audits the insert, and returns
     * the saved job as a DTO. The cached extraction is cleared first, so getPluginScripts unpacks
     * the current attachment afresh.
     */
    private CustomJobOrReportDTO registerJob(ExternalPlugin plugin, String progname, Map<String, String> program) throws Exception {

        clearPluginFolder(plugin);

        plugin.getAttachment();

        Map<String, String> config = new HashMap<>();
        // Copies the program's javascriptmain as mainprogram. The plugin_id entry is what
        // getPluginJobs and getPluginScripts later use to find the plugin.
        config.put("mainprogram", program.get("javascriptmain"));
        if (program.containsKey("javascriptload")) {
            config.put("javascriptload", program.get("javascriptload"));
        }

        config.put("javascriptxtype", program.get("javascriptxtype"));
        config.put("plugin_id", Long.toString((plugin.getId())));
        config.put("plugin_jobclass", program.get("jobclass"));
        config.put("programtype", program.get("programtype"));
        if (program.containsKey("version")) {
            config.put("version", program.get("version"));
        }

        CustomJobOrReportDTO customJobOrReportDTO = new CustomJobOrReportDTO();

        // The id is fixed at -1 just above, so the new-job branch below is the one taken, checking
        // the CREATE_JOB permission.
        customJobOrReportDTO.setId(-1L);
        customJobOrReportDTO.setName(progname);
        customJobOrReportDTO.setDescription("");
        customJobOrReportDTO.setCreatedBy(getLoggedInUserId());
        customJobOrReportDTO.setJobClass("com.mivirel.reporting.externalplugin.executor.OrbitProcessExec");
        customJobOrReportDTO.setJobType("PLUGIN");
        customJobOrReportDTO.setXtype("plugin-job");
        customJobOrReportDTO.setPluginConfig(config);
        customJobOrReportDTO.setConfig("");

        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() >= 0) {
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(customJobOrReportDTO.getId()).getAccessPermissions();
            if (!accessPermissions[0]) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        } else {
            // Only an explicit false rejects the request; a missing CREATE_JOB entry lets it
            // through.
            if (Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("CREATE_JOB"))) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }

        ConcurrentJob job = metaObjectService.saveCustomJob(customJobOrReportDTO);
        EventContext eventContext = new ExternalPluginJobAuditTranslator(job, AuditActionType.EXTERNAL_PLUGIN_JOB,
                "External Plugin Job Created", AuditChangeType.INSERT).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(eventContext);
        auditEventRegister.register(builder);
        return metaObjectService.convertJobToCustomObject(job);

    }

    /**
     * First half of the staged upload. It writes the archive under plugin_temp using the browser's
     * file name, unpacks it into a subfolder named after the form's name field, and returns the
     * entries of that folder's plugin.txt. The returned "file" property is the name that
     * saveExternalPlugin later resolves in the same directory. Any failure, including a missing
     * plugin.txt or a bad archive, becomes a failed result with an errormsg entry.
     */
    @PostMapping("/web/secure/uploadPlugin")
    @ResponseBody
    public ExtDirectFormPostResult uploadPlugin(@Validated BaseExternalPluginRequestDTO requestDTO, BindingResult bindingResult)
            throws IOException {

        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(false);
        if (bindingResult.hasErrors()) {

            FieldError fieldError = bindingResult.getFieldError("file");
            String errorCode = "";
            if (null != fieldError) {
                errorCode = fieldError.getCode();
            }

            if (requestDTO.getFile() != null) {
                logger.warn("Plugin file upload [{}] failed due to file validation error [{}]",
                        requestDTO.getFile().getOriginalFilename(), errorCode);
                logger.warn("Plugin creation failed by user [{}] for file [{}]", getLoggedInUserLogin(),
                        requestDTO.getFile().getOriginalFilename());
            }
            resp = new ExtDirectFormPostResult(false);
            resp.addError("file", errorCode);
            return resp;
        }

        logger.info("check plugin [{}] by logged in user email [{}]", requestDTO.getName(), getLoggedInUserLogin());
        resp = new ExtDirectFormPostResult(true);
        try {
            String original_filename = requestDTO.getFile().getOriginalFilename();
            String tempfolder = reportingProperties.getTemporaryFilesDirectory();
            if (!tempfolder.endsWith("/")) {
                tempfolder = tempfolder + "/";
            }
            tempfolder = tempfolder + "/plugin_temp/";
            File zfile = new File(tempfolder);
            // mkdir creates only the last level, so the configured temporary directory itself has
            // to exist already.
            zfile.mkdir();

            MultipartFile mf = requestDTO.getFile();
            // Both the archive name and the extraction folder name come from the request, so each
            // is resolved inside the staging directory before use.
            Path filepath = resolveInside(zfile, mf.getOriginalFilename()).toPath();
            try (OutputStream os = Files.newOutputStream(filepath)) {
                os.write(mf.getBytes());
            }
            File f = resolveInside(zfile, requestDTO.getName());
            f.mkdirs();

            byte[] buffer = new byte[1024];
            // Unpacks from the uploaded bytes in memory, not from the file just written.
            InputStream targetStream = new ByteArrayInputStream(mf.getBytes());
            ZipInputStream zis = new ZipInputStream(targetStream);
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                if (zipEntry.isDirectory()) {
                    File zfolder = new File(f.getAbsolutePath(), zipEntry.getName());
                    zfolder.mkdirs();
                } else {
                    File newFile = newFile(f, zipEntry);
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }

                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();

            File tfile = new File(f, "plugin.txt");

            resp.addResultProperty("file", original_filename);

            try (BufferedReader br = new BufferedReader(new FileReader(tfile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Each "key=value" line becomes a result property with a trimmed, lowercased
                    // key. For example, "Name = Report Tool" gives name -> "Report Tool". Unlike
                    // the job-config parsers, a line starting with "=" is accepted, with an empty
                    // key.
                    if (line.length() > 0 && line.indexOf("=") > -1) {
                        String n = line.substring(0, line.indexOf("="));
                        String v = line.substring(line.indexOf("=") + 1);
                        resp.addResultProperty(n.trim().toLowerCase(), v.trim());
                    }
                }
            }

        } catch (Exception e) {
            resp.setSuccess(false);
            resp.getResult().put("errormsg", "Upload of Plugin failed, please check the archive");
            logger.error("Plugin update not proeccesed [{}]", e, e);
        }

        logger.info("Plugin successfully updated by user id [{}]", getLoggedInUserLogin());

        return resp;

    }

    /**
     * Resolves name under baseDir and returns the file only if its canonical path lies strictly
     * below the canonical base. For example, with base /tmp/plugin_temp the name "../x.zip"
     * resolves to /tmp/x.zip and throws. An empty name or "." resolves to the base itself, which
     * also fails because a separator must follow the base path.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Path is outside of the target dir: " + name);
        }
        return target;
    }

    /**
     * Same containment rule as resolveInside, applied to a zip entry name, so entries such as
     * "../../etc/x" cannot escape destinationDir.
     */
    public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        return destFile;
    }

    /**
     * Streams the stored archive bytes with the attachment name in the Content-Disposition header.
     * Write failures are logged and not rethrown, so the client may receive a partial body.
     */
    @GetMapping("/web/secure/pluginFileDownload")
    public void templateGetFileDownload(@RequestParam(value = "pluginId", required = true) Long pluginId,
            HttpServletResponse response) throws MalformedURLException, IOException {
        ExternalPlugin plugin = externalPluginRepository.getOne(pluginId);
        try {

            response.setHeader("Content-Disposition", "inline;filename=\"" + plugin.getAttachmentName() + "\"");
            response.setContentType("application/octet-stream");
            response.getOutputStream().write(plugin.getAttachment());

        } catch (IOException e) {
            logger.error(this + "exception in MonitoringReportFileDownload", e);
        }
    }

    /**
     * POST twin of the GET download above, with identical behaviour.
     */
    @PostMapping("/web/secure/pluginFileDownload")
    public void templatePostFileDownload(@RequestParam(value = "pluginId", required = true) Long pluginId,
            HttpServletResponse response) throws MalformedURLException, IOException {
        ExternalPlugin plugin = externalPluginRepository.getOne(pluginId);
        try {

            response.setHeader("Content-Disposition", "inline;filename=\"" + plugin.getAttachmentName() + "\"");
            response.setContentType("application/octet-stream");
            response.getOutputStream().write(plugin.getAttachment());

        } catch (IOException e) {
            logger.error(this + "exception in MonitoringReportFileDownload", e);
        }
    }

}
