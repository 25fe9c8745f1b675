package com.mivirel.reporting.services;
import com.mchange.v2.ser.SerializableUtils;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.common.JobType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.dto.CustomJobOrReportDTO;
import com.mivirel.reporting.dto.FinanceReportDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.JobAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.ReportAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.domains.DomainAuditTranslator;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaObjectService {

    private final Logger logger = LoggerFactory.getLogger(MetaObjectService.class);

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private EventRegister<AuditEvent> auditEventRegister;

    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private ConcurrentJobService concurrentJobService;

    public boolean getBusinessObjectSecurity(MetaObject businessObject) {
        boolean boSecurity = false;
        try {
            if (businessObject != null) {
                boSecurity = hasSecurity(businessObject.getId());
            }
        } catch (Exception e) {
            logger.debug("Error when getting business object security");
        }
        return boSecurity;
    }

    public Report convertFinanceObjectToReport(FinanceReportDTO financeReportDTO) {
        Report report = null;
        if (financeReportDTO.getId() != null) {
            report = (Report) metaObjectRepository.getOne(financeReportDTO.getId());
            if (financeReportDTO.getTemplateFileContents() != null && !financeReportDTO.getTemplateFileContents().isEmpty()) {
                report.setProperty("templateFileName", financeReportDTO.getTemplateFileContents().getOriginalFilename());
            }
        }
        if (report == null) {
            MetaObject folder = metaObjectRepository.getOne(financeReportDTO.getFolderId());
            report = new Report(folder);
            report.setProperty("templateFileName", financeReportDTO.getTemplateFileContents().getOriginalFilename());
        }
        report.setProperty("cubes", financeReportDTO.getCubes());
        report.setDefaultLocaleName(financeReportDTO.getName());
        report.setDefaultLocaleDescription(financeReportDTO.getDescription());
        report.setProperty("password", financeReportDTO.getPassword());
        report.setProperty("JOB_PARAMS", financeReportDTO.getParameters());
        report.setProperty("JOB_CLASS", "com.mivirel.reporting.cpm.job.FinanceReportRunJob");
        report.setProperty("SCHEDULE_XTYPE", "cpm-job-financereportjob");
        report.setReportType("FINANCE");
        return report;
    }

    private void saveFinanceTemplateToFileSystem(Long reportId, FinanceReportDTO financeReportDto) {
        String financeTemplatePath = reportingProperties.getCPMRepositoryLocation() + reportId + ".xlsx";
        logger.debug("finance template path : {}", financeTemplatePath);
        File templateFile = new File(financeTemplatePath);
        try {
            financeReportDto.getTemplateFileContents().transferTo(templateFile);
        } catch (IllegalStateException | IOException e) {
            logger.error("Error while saving finance report template to file system :", e);
        }
    }

    public Report convertCustomObjectToReport(CustomJobOrReportDTO customJobOrReportDTO, Long oldReportId) {
        Report report = null;
        if (customJobOrReportDTO.getId() != null) {
            report = (Report) metaObjectRepository.getOne(customJobOrReportDTO.getId());
        }
        if (report == null) {
            MetaObject folder = metaObjectRepository.getOne(customJobOrReportDTO.getFolderId());
            report = new Report(folder);
        }
        if (oldReportId != null) {
            Report copyReport = (Report) metaObjectRepository.getOne(oldReportId);
            report.setProperty("AUTH_KEY", copyReport.getProperty("AUTH_KEY"));
            report.setProperty("APPL_SHORT_NAME", copyReport.getProperty("APPL_SHORT_NAME"));
            if (copyReport.getProperty("AUTH_KEY") != null) {

                String programShortName = copyReport.getObjectKey();
                if (copyReport.getProperty("PROGRAM_SHORT_NAME") != null) {
                    programShortName = (String)copyReport.getProperty("PROGRAM_SHORT_NAME");
                }
                report.setProperty("PROGRAM_SHORT_NAME", programShortName);
            }
        }
        report.setDefaultLocaleName(customJobOrReportDTO.getName());
        report.setDefaultLocaleDescription(customJobOrReportDTO.getDescription());
        report.setProperty("JOB_CLASS", customJobOrReportDTO.getJobClass());
        report.setProperty("JOB_PARAMS", customJobOrReportDTO.getParameters());
        report.setProperty("JOB_CONFIG", customJobOrReportDTO.getConfig());
        report.setProperty("JOB_OUTPUT_TYPE", customJobOrReportDTO.getOutputType());
        report.setProperty("SCHEDULE_XTYPE", "custom-job");
        if (customJobOrReportDTO.getOracleConcProgram() != null && customJobOrReportDTO.getOracleConcProgram().equals(Boolean.TRUE)) {
            report.setProperty("ORACLE_CONC_PROGRAM", Boolean.TRUE);
        }
        report.setReportType("CUSTOM");
        return report;
    }

    public FinanceReportDTO convertReportToFinanceObject(Report report) {
        FinanceReportDTO financeReportDTO = new FinanceReportDTO();
        financeReportDTO.setId(report.getId());
        financeReportDTO.setName(report.getDefaultLocaleName());
        financeReportDTO.setFolderId(report.getFolder().getId());
        financeReportDTO.setDescription(report.getDefaultLocaleDescription());
        financeReportDTO.setPassword((String) report.getProperty("password"));
        financeReportDTO.setParameters((List) report.getProperty("JOB_PARAMS"));
        financeReportDTO.setXtype((String) report.getProperty("SCHEDULE_XTYPE"));
        financeReportDTO.setTemplateFileName((String) report.getProperty("templateFileName"));
        financeReportDTO.setCubes((List) report.getProperty("cubes"));
        financeReportDTO.setJobClass((String) report.getProperty("JOB_CLASS"));
        return financeReportDTO;
    }

    public CustomJobOrReportDTO convertReportToCustomObject(Report report) {
        CustomJobOrReportDTO customJobOrReportDTO = new CustomJobOrReportDTO();
        customJobOrReportDTO.setId(report.getId());
        customJobOrReportDTO.setName(report.getDefaultLocaleName());
        customJobOrReportDTO.setFolderId(report.getFolder().getId());
        customJobOrReportDTO.setDescription(report.getDefaultLocaleDescription());
        customJobOrReportDTO.setConfig((String) report.getProperty("JOB_CONFIG"));
        customJobOrReportDTO.setJobClass((String) report.getProperty("JOB_CLASS"));
        customJobOrReportDTO.setParameters((List) report.getProperty("JOB_PARAMS"));
        customJobOrReportDTO.setOutputType((String) report.getProperty("JOB_OUTPUT_TYPE"));
        customJobOrReportDTO.setXtype((String) report.getProperty("SCHEDULE_XTYPE"));
        if (report.getProperty("ORACLE_CONC_PROGRAM") != null )  {
            customJobOrReportDTO.setOracleConcProgram(Boolean.TRUE);
        }
        return customJobOrReportDTO;
    }

    public ConcurrentJob convertCustomObjectToJob(CustomJobOrReportDTO customJobOrReportDTO) {
        ConcurrentJob job = null;
        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() > 0) {
            job = (ConcurrentJob) this.metaObjectRepository.getOne(customJobOrReportDTO.getId());
        }
        if (job == null) {
            job = new ConcurrentJob();
        }
        job.setDefaultLocaleName(customJobOrReportDTO.getName());
        job.setDefaultLocaleDescription(customJobOrReportDTO.getDescription());

        job.setJobClass(customJobOrReportDTO.getJobClass());

        if ("PLUGIN".equals(customJobOrReportDTO.getJobType())) {
            job.setJobType(JobType.PLUGIN);
            job.setJobXtype(customJobOrReportDTO.getXtype());
            job.setProperty("PLUGIN_CONFIG", customJobOrReportDTO.getPluginConfig());

        } else {
            job.setJobType(JobType.CUSTOM);
            job.setJobXtype("custom-job");
        }

        job.setProperty("JOB_PARAMS", customJobOrReportDTO.getParameters());
        job.setProperty("JOB_CONFIG", customJobOrReportDTO.getConfig());

        return job;
    }

    public CustomJobOrReportDTO convertJobToCustomObject(ConcurrentJob job) {
        CustomJobOrReportDTO customJobOrReportDTO = new CustomJobOrReportDTO();
        customJobOrReportDTO.setId(job.getId());
        customJobOrReportDTO.setName(job.getDefaultLocaleName());
        customJobOrReportDTO.setDescription(job.getDefaultLocaleDescription());
        customJobOrReportDTO.setJobClass(job.getJobClass());
        customJobOrReportDTO.setConfig((String) job.getProperty("JOB_CONFIG"));
        customJobOrReportDTO.setParameters((List) job.getProperty("JOB_PARAMS"));
        customJobOrReportDTO.setOutputType((String) job.getProperty("JOB_OUTPUT_TYPE"));

        customJobOrReportDTO.setXtype(job.getJobXtype());
        customJobOrReportDTO.setJobConfigurationXtype(job.getJobConfigurationXtype());

        customJobOrReportDTO.setJobType(job.getJobType().getType());

        if (job.getJobType() == JobType.PLUGIN) {
            if (!job.isPropertyExist("PLUGIN_CONFIG")) {
                job.setProperty("PLUGIN_CONFIG", new HashMap<String, String>());
            }

            Map<String, String> plugin_config = (Map<String, String>) job.getProperty("PLUGIN_CONFIG");
            customJobOrReportDTO.setPluginConfig(plugin_config);

            if (plugin_config.containsKey("plugin_id")) {
                long l_plugin_id = Long.parseLong(plugin_config.get("plugin_id"));

                MetaObject meta_plugin = this.metaObjectRepository.getOne(Long.valueOf(l_plugin_id));
                customJobOrReportDTO.setPluginName(meta_plugin.getDefaultLocaleName());
            }
        }
        if (job.getProperty("ORACLE_CONC_PROGRAM") != null)  {
            customJobOrReportDTO.setOracleConcProgram(Boolean.TRUE);
        }
        return customJobOrReportDTO;
    }

    public Report saveCustomReport(CustomJobOrReportDTO customJobOrReportDTO, Long oldReportId) {
        Report oldReport = new Report();
        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() > 0) {
            Report report = (Report) metaObjectRepository.getOne(customJobOrReportDTO.getId());
            oldReport.setDefaultLocaleName(report.getName().getDefaultLocaleString());
            oldReport.setDefaultLocaleDescription(report.getDescription().getDefaultLocaleString());
        }
        Report report = convertCustomObjectToReport(customJobOrReportDTO, oldReportId);
        report = (Report) metaObjectRepository.save(report);
        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() > 0) {
            EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "custom report updated",
                    AuditChangeType.UPDATE, oldReport, report).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        } else {
            EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "custom report created",
                    AuditChangeType.INSERT, null, report).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        }
        return report;
    }

    public Report saveFinanceReport(FinanceReportDTO financeReportDTO) {
        Report oldReport = new Report();
        if (financeReportDTO.getId() != null && financeReportDTO.getId() > 0) {
            Report report = (Report) metaObjectRepository.getOne(financeReportDTO.getId());
            oldReport.setDefaultLocaleName(report.getName().getDefaultLocaleString());
            oldReport.setDefaultLocaleDescription(report.getDescription().getDefaultLocaleString());
        }
        Report report = convertFinanceObjectToReport(financeReportDTO);
        report = (Report) metaObjectRepository.save(report);
        saveFinanceTemplateToFileSystem(report.getId(), financeReportDTO);
        if (financeReportDTO.getId() != null && financeReportDTO.getId() > 0) {
            EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "finance report updated",
                    AuditChangeType.UPDATE, oldReport, report).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        } else {
            EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "finance report created",
                    AuditChangeType.INSERT, null, report).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        }
        return report;
    }

    @Transactional
    public ConcurrentJob saveCustomJob(CustomJobOrReportDTO customJobOrReportDTO) throws ClassNotFoundException {
        ConcurrentJob oldJob = null;
        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() > 0) {
            try {
                oldJob = (ConcurrentJob) SerializableUtils.deepCopy(metaObjectRepository.getOne(customJobOrReportDTO.getId()));
            } catch (Exception e) {
                logger.debug("Copying Job failed.", e);
            }
        }
        EventContext context = null;
        ConcurrentJob job = convertCustomObjectToJob(customJobOrReportDTO);
        if (job.getId() != null && job.getId() > 0 && oldJob != null) {
            context = new JobAuditTranslator(AuditActionType.JOB, oldJob.getJobClass() + " type job updated",
                    AuditChangeType.UPDATE, oldJob, job).getContext();
        } else {
            context = new JobAuditTranslator(AuditActionType.JOB, job.getJobClass() + " type job created",
                    AuditChangeType.INSERT, null, job).getContext();
        }
        AuditEventBuilder builder = new AuditEventBuilder(context);
        concurrentJobService.addConcurrentJob(job);
        job = (ConcurrentJob) metaObjectRepository.save(job);
        auditEventRegister.register(builder);
        return job;
    }

    @Transactional
    public Domain saveDomain(MetaObjectDTO metaObjectDTO, boolean isDataSet) throws UnAuthorizedOrbitActionException {

        Domain domain = null;
        Domain oldAuditDomain = null;

        boolean newDomain = false;
        if (metaObjectDTO.getId() < 0) {
            domain = createNewDomain();
            newDomain = true;
        } else {
            domain = (Domain) metaObjectRepository.getOne(metaObjectDTO.getId());
            isDataSet = domain.getDomainType().getCode().equals(DomainType.DATASET.getCode());
            oldAuditDomain = new Domain();
            oldAuditDomain.getName().setDefaultLocaleString(domain.getName().getDefaultLocaleString());
            oldAuditDomain.getDescription().setDefaultLocaleString(domain.getDescription().getDefaultLocaleString());

            if (isDataSet) {

                // live domain
                LogicalModel mainLogicalModel = domain.findLogicalModel((String) domain.getProperty("MAIN_LOGICAL_MODEL_KEY"));
                if (mainLogicalModel != null) {
                    Category bo = (Category) mainLogicalModel.getCategories().get(0);
                    if (bo != null) {
                        bo.setName(new LocalizedString("en", metaObjectDTO.getName() + "(Live)"));
                    }
                }

                // published domain
                if (domain.getProperty("DATASET_LOGICAL_MODEL_KEY") != null) {
                    LogicalModel datasetLogicalModel = domain.findLogicalModel((String) domain.getProperty("DATASET_LOGICAL_MODEL_KEY"));

                    if (datasetLogicalModel != null) {
                        Category bo = (Category) datasetLogicalModel.getCategories().get(0);
                        if (bo != null) {
                            bo.setName(new LocalizedString("en", metaObjectDTO.getName()));
                        }
                    }
                }

            }
        }
        domain.getName().setDefaultLocaleString(metaObjectDTO.getName());
        domain.getDescription().setDefaultLocaleString(metaObjectDTO.getDescription());

        if (isDataSet) {
            domain.setDomainType(DomainType.DATASET);
        }

        String auditNote = "";
        if (newDomain) {
            if (isDataSet) {
                auditNote = "New DataSet Added";

            } else {
                auditNote = "New Domain Added";
            }
        } else {
            if (isDataSet) {
                auditNote = "Existing DataSet updated";
            } else {
                auditNote = "Existing Domain updated";
            }
        }
        EventContext auditContext = new DomainAuditTranslator(isDataSet ? AuditActionType.DATASET : AuditActionType.DOMAIN, auditNote, newDomain ? AuditChangeType.INSERT : AuditChangeType.UPDATE, oldAuditDomain, domain).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(auditContext);
        auditEventRegister.register(builder);

        domain = (Domain) metaObjectRepository.save(domain);

        if (isDataSet && newDomain) {
            String stagingDataSourceKey = SecurityUtils.getUserTenant().getStagingDatasourceKey();
            SqlDataSource stagingDataSource = null;
            if (stagingDataSourceKey != null) { // If admin configured datasource
                stagingDataSource = (SqlDataSource) metaObjectRepository.findByObjectKey(stagingDataSourceKey);
                if (stagingDataSource == null) {
                    stagingDataSource = (SqlDataSource) metaObjectRepository.findByObjectKey(stagingDataSourceKey + "_" + SecurityUtils.getUserTenant().getId());
                    if (stagingDataSource == null) {
                        stagingDataSource = copyStagingDataSourceToCurrentTenant(stagingDataSourceKey);
                    }
                }
                if (stagingDataSource != null) {
                    SecurityUtils.getUserTenant().setStagingDatasourceKey(stagingDataSource.getObjectKey());
                }

            }
            if (!StringUtils.isNotBlank(stagingDataSourceKey)) {
                if (newDomain) {
                    metaObjectRepository.delete(domain);
                }
                throw new RuntimeException("Staging datasource is not configured for current tenant=>" + SecurityUtils.getUserTenant().getName());
            }
            String locale = (String) SecurityUtils.loggedInUser().getSettings().get("LOCALE");
            if (locale == null) {
                locale = "en";
            }
            SqlPhysicalModel physicalModel = new SqlPhysicalModel();
            String physicalModelName = null;
            if (stagingDataSource != null) {
                physicalModelName = Util.beautifyName(stagingDataSource.getDefaultLocaleName());
            }
            physicalModel.setName(new LocalizedString(locale, Util.getPhysicalModelIdPrefix().toUpperCase() + " " + physicalModelName));
            physicalModel.setDatasource(stagingDataSource);
            physicalModel.setDomain(domain);
            physicalModel = (SqlPhysicalModel) metaObjectRepository.save(physicalModel);

            domain.addPhysicalModel(physicalModel);


            LogicalModel logicalModel = new LogicalModel();
            logicalModel.setName(new LocalizedString(locale, Util.getLogicalModelIdPrefix().toUpperCase() + " " + Util.beautifyName(metaObjectDTO.getName())));
            logicalModel.setDomain(domain);
            logicalModel.setPhysicalModel(physicalModel);
            logicalModel = (LogicalModel) metaObjectRepository.save(logicalModel);

            domain.addLogicalModel(logicalModel);
            domain.setProperty("MAIN_LOGICAL_MODEL_KEY",logicalModel.getObjectKey());

            String datasetTableName = String.format("%s%s", "DS_", RandomStringUtils.randomAlphanumeric(17).toUpperCase());
            domain.setProperty("DATASET_TABLE_NAME",datasetTableName);

            logger.debug("datasetTableName=>{}",datasetTableName);
            logger.debug("Saved and added logical model={},key={}", logicalModel.getDefaultLocaleName(), logicalModel.getObjectKey());

            Category businessObject = new Category(logicalModel);
            businessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);
            businessObject.setName(new LocalizedString(locale, metaObjectDTO.getName() + "(Live)"));
            businessObject.setDescription(new LocalizedString(locale, metaObjectDTO.getDescription()));
            businessObject = (Category) metaObjectRepository.save(businessObject);
            logger.debug("Added business object with the name=>{} with user security", metaObjectDTO.getName());
            DataNode dataNode = new DataNode(metaObjectDTO.getName(), metaObjectDTO.getDescription());
            dataNode.setConnectorType("sql");
            dataNode.setModified(false);
            dataNode.setTableName(datasetTableName);
            DataNode node = (DataNode) domain.getProperty("DATA_NODE");
            if (getDatasetDeveloperSecurity(node, dataNode) == false) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            domain.setProperty("DATA_NODE", dataNode);
            domain = (Domain) metaObjectRepository.save(domain);
        }
        return domain;
    }

}
