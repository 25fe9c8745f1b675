/*
 * Runs one-time startup work when the servlet context comes up: it pulls its collaborators from
 * the Spring web application context, then drives a fixed sequence of initialisation steps. Logger
 * levels are synced for the node type, patches run, stored preferences are cached for the default
 * tenant, licenses are loaded and validated, and labels are populated. Meta-object and job seed
 * data are then created or jobs resynced, the report engine starts, and voting configuration is
 * created. The repository and service fields are filled inside contextInitialized and read by the
 * private helpers, so those helpers only work after that lookup. Logger-level sync, meta-object
 * population and voting configuration log and swallow their failures; an exception from any other
 * step propagates out of contextInitialized and skips the steps after it.
 */
package com.mivirel.reporting.config;

import com.mivirel.license.LicenseManager;
import com.mivirel.license.LicenseManagerImpl;
import com.mivirel.reporting.collaboration.exception.VotingConfigException;
import com.mivirel.reporting.collaboration.service.IVotingConfigService;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.report.Preference;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.logger.exception.LoggerLevelException;
import com.mivirel.reporting.logger.service.ILoggerLevelService;
import com.mivirel.reporting.logger.service.impl.LoggerLevelService;
import com.mivirel.reporting.logger.util.LoggerLevelUtil;
import com.mivirel.reporting.node.registry.OrbitNodeProperties;
import com.mivirel.reporting.patch.OrbitPatchService;
import com.mivirel.reporting.publisher.chart.YargOfficeStartup;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.PreferenceRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.LicenseMonitoringService;
import com.mivirel.reporting.services.SupportService;
import com.mivirel.reporting.services.TenantService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.util.OrbitLicenses;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Instantiated by the servlet container rather than by Spring, so its collaborators are fetched
 * from the application context below instead of being injected.
 */
@WebListener
public class OrbitApplicationListener implements ServletContextListener {
	private final Logger logger = LoggerFactory.getLogger(OrbitApplicationListener.class);
	
	/**
	 * These fields are set in contextInitialized and read by loadPreferences and
	 * populateMetaObjects; they stay null until that lookup has run.
	 */
	private MetaObjectRepository metaObjectRepository;

	private TenantRepository tenantRepository; 
	private TenantService tenantService;
	private ReportingProperties properties;
	private ConcurrentJobService concurrentJobService;
	private PreferenceRepository preferenceRepository;


	@Override
	public void contextInitialized(ServletContextEvent event) {

		// Throws IllegalStateException when no root web application context is registered on the
		// servlet context, so the Spring context must already be up when this listener runs.
		WebApplicationContext applicationContext = WebApplicationContextUtils
				.getRequiredWebApplicationContext(event.getServletContext());
		logger.info("Application context fetched in OrbitApplicationListener = [{}]", applicationContext);
		LicenseManager licenseManager = applicationContext.getBean(LicenseManagerImpl.class);
		LicenseMonitoringService licenseMonitoringService = applicationContext.getBean(LicenseMonitoringService.class);
		SupportService supportService = applicationContext.getBean(SupportService.class);
		// Loading report engine
		YargOfficeStartup yargOfficeStartup = applicationContext.getBean(YargOfficeStartup.class);

		metaObjectRepository = applicationContext.getBean(MetaObjectRepository.class);
		tenantRepository = applicationContext.getBean(TenantRepository.class);
		tenantService = applicationContext.getBean(TenantService.class);
		properties = applicationContext.getBean(ReportingProperties.class);
		concurrentJobService = applicationContext.getBean(ConcurrentJobService.class);
		OrbitPatchService orbitPatchService = applicationContext.getBean(OrbitPatchService.class);
		preferenceRepository = applicationContext.getBean(PreferenceRepository.class);
		ILoggerLevelService loggerLevelService = applicationContext.getBean(LoggerLevelService.class);
		OrbitNodeProperties nodeProperties = applicationContext.getBean(OrbitNodeProperties.class);
		
		// Only LoggerLevelException is caught, and it is logged without its cause so startup
		// continues; any other exception here aborts the rest of contextInitialized.
		try {
			loggerLevelService.configureLoggerLevels(LoggerLevelUtil.buildNodeType(nodeProperties.getType()));
		} catch (LoggerLevelException e) {
			logger.error("Logger level configuration sync failed with DB");
		}
		
		// start updates
		orbitPatchService.runUpdates();
		//load preferences
		loadPreferences();

		// Licenses are loaded from the configured licenses directory before the customer license
		// is validated on the next line.
		OrbitLicenses.loadLicenses(licenseManager, properties.getLicensesDirectory());
		licenseMonitoringService.validateCustomersLicense();
		supportService.populateLabels();
		populateMetaObjects();
		yargOfficeStartup.start();
		// Fetched by bean name and cast, so a bean named votingConfigService that does not
		// implement IVotingConfigService fails here with ClassCastException.
		IVotingConfigService votingConfigService=(IVotingConfigService) applicationContext.getBean("votingConfigService");
		createCollaborationVotingConfig(votingConfigService);

	}

	/**
	 * This method loads preferences of the tenant into memory.
	 */
	private void loadPreferences() {
		List<Preference> preferences = preferenceRepository.findAll();
		// With no stored preferences, OrbitPreferences is not touched at all.
		if(CollectionUtils.isNotEmpty(preferences)) {
			Map<String,String> prefMap = new HashMap<>();
			// Keys go into a HashMap, so when two rows share a key the later one in findAll order
			// wins; for example, rows theme=dark then theme=light leave theme=light.
			for (Preference preference : preferences) {
				prefMap.put(preference.getKey(), preference.getValue());				
			}
			// The whole map is stored under SecurityUtils.DEFAULT_TENANT_ID.
			OrbitPreferences.setPreferencesForTenant(SecurityUtils.DEFAULT_TENANT_ID, prefMap);
			logger.debug("Preferences loaded for the tenant=>{}",SecurityUtils.DEFAULT_TENANT_ID);
		}
		
	}

	private void populateMetaObjects() {

		// Every log line from this thread carries the metadata log prefix under the LOG_FILE_NAME
		// MDC key until it is removed at the end of this method.
		MDC.put(Constants.LOG_FILE_NAME, properties.getMetadataLogFileNamePrefix());
		logger.debug("Populating MetaObjects data.. Started..");
		try {
			List<MetaObject> metaObjects = metaObjectRepository
					.findByObjTypeAndParentMetaObjectIsNull(MetaObjectType.METAOBJECT.getCode());
			// Both lists are read before anything is created, so seeding parent objects below
			// cannot change the outcome of the job check.
			List<MetaObject> seededjobs = metaObjectRepository
					.findAllByType(ConcurrentJob.class);
			boolean isMetaObjectEmpty = CollectionUtils.isEmpty(metaObjects);
			boolean isSeededJobsEmpty = CollectionUtils.isEmpty(seededjobs);
			// The default tenant is fetched once and passed to both seeding paths.
			Tenant tenant = tenantRepository.getOne(SecurityUtils.DEFAULT_TENANT_ID);

			// Root meta-objects are created only when no parentless METAOBJECT rows exist; an
			// existing set is left unchanged.
			if (isMetaObjectEmpty) {
				logger.debug(" Orbit tenant is ==> {} ", tenant);
				logger.debug("populating parent metaobject.. ");
				defaultParentMetaObjects(tenant);
				logger.debug("Loaded parent meta objects.");
			}
			// With no ConcurrentJob rows the seeded jobs are created; otherwise the existing jobs
			// are resynced instead of seeded again.
			if (isSeededJobsEmpty) {
				logger.debug("populating jobs metaobject.. ");
				createSeedData(tenant);
				logger.debug("Loaded jobs meta objects.");
			} else {
				logger.debug("jobs are not empty, resyncing jobs ");
				concurrentJobService.resyncJobs();
			}
		} catch (Exception e) {
			logger.error("Populating MetaObjects data... is not successful", e);
		}
		logger.debug("Populating MetaObjects data.. Completed..");
		// Removing the key stops the metadata log prefix from attaching to later log lines on this
		// thread.
		MDC.remove(Constants.LOG_FILE_NAME);
	}

	/**
	 * A job-seeding failure is only logged here and never reaches the handler in
	 * populateMetaObjects.
	 */
	private void createSeedData(Tenant tenant) {
		try {
			tenantService.createSeededJobsData(tenant);
		} catch (Exception e) {
			logger.error("Exception while loading job metaobjects", e);
		}
	}

	/**
	 * A failure creating parent objects is logged here, so the job check that follows it still
	 * runs.
	 */
	private void defaultParentMetaObjects(Tenant tenant) {
		try {
			tenantService.createDefaultParentMetaObjects(tenant);
		} catch (Exception e) {
			logger.error("Exception while loading parent metaobjects", e);
		}
	}
	
    /**
     * A VotingConfigException is logged with its message only, and the completion line is logged
     * whether or not creation succeeded.
     */
    public void createCollaborationVotingConfig(IVotingConfigService votingConfigService) {
    	try {
    		votingConfigService.createVotingConfig();
    	} catch (VotingConfigException e) {
    		logger.error("Unable to create voting configurations [{}]", e.getMessage());
    	}
    	
    	logger.info("Collaboration configuration completed at [{}]", new Date());
    }

}
