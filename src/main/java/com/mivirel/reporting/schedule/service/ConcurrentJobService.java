/*
 * Spring service that manages the concurrent jobs stored in ConcurrentJobRepository and keeps
 * Quartz in step through SchedulerProxy. Actions called with a job id load the entity, pass
 * checkAuthorization, and then turn it into a JobInfo keyed by its job class before acting on the
 * scheduler. Pause, resume and delete also persist the entity change and register an audit event.
 * registerQuartzJobs adds every stored job to the scheduler, while resyncJobs seeds jobs from an
 * XML resource that are not yet stored, granting each one to a named role.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.dto.AclSecurityDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.JobAuditTranslator;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.repositories.ConcurrentJobRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.schedule.vo.TriggerDetail;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;
import com.mivirel.reporting.web.util.ResourceLoader;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConcurrentJobService {

	private static final String SUCCESS = "Success";
	private final Logger logger = LoggerFactory.getLogger(ConcurrentJobService.class);

	@Autowired
	private SchedulerProxy schedulerProxy;
	
	@Autowired
	private ConcurrentJobRepository concurrentJobRepository;

	@Autowired
	private ScheduleService scheduleService;

	@Autowired
	private ResourceLoader resourceLoader;
	
	@Autowired
	private RoleRepository roleRepository;
	
	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;
	
	@Autowired
	private MetaObjectService metaObjectService;

	public String unScheduleJob(Long jobId) throws UnAuthorizedOrbitActionException {
		ConcurrentJob job = getOne(jobId);
		// Authorization is checked before any trigger is touched, so a refused caller leaves both
		// the schedule records and the scheduler unchanged.
		checkAuthorization(job);
		return unScheduleJob(getJobInfo(job));
	}

	public String unScheduleJob(JobInfo jobInfo) {
		List<TriggerDetail> details = schedulerProxy.getJobTriggerDetails(jobInfo);
		// Each trigger's schedule record is removed first, while the scheduler can still report
		// the job's triggers; unscheduling the job afterwards removes those triggers from Quartz.
		for (TriggerDetail triggerDetail : details) {
			scheduleService.unSchedule(triggerDetail.getTriggerKey());
		}
		schedulerProxy.unScheduleJob(jobInfo);
		logger.debug("Orbit job cancelled successfully.");
		return SUCCESS;
	}

	@Transactional
	public void interruptJob(JobInfo jobInfo) {
		schedulerProxy.interruptJob(jobInfo);
	}

	@Transactional
	public void interruptJob(String jobClass) {
		// A JobInfo built from the class name alone carries the same key that getJobInfo derives,
		// because both use the job class as the key.
		JobInfo jobInfo = new JobInfo(jobClass);
		interruptJob(jobInfo);
	}

	@Transactional
	public String interruptJob(Long jobId) throws UnAuthorizedOrbitActionException {
		ConcurrentJob job = getOne(jobId);
		checkAuthorization(job);
		interruptJob(getJobInfo(job));
		return SUCCESS;
	}

	/**
	 * Registers all existing jobs to scheduler
	 */
	public void registerQuartzJobs() {
		logger.info("Registering all concurrent jobs...");
		List<ConcurrentJob> jobs = concurrentJobRepository.findAll();
		if (!jobs.isEmpty()) {
			for (ConcurrentJob concurrentJob : jobs) {
				// A job whose class cannot be loaded is logged and skipped, so the remaining jobs
				// still register; an empty repository registers nothing.
				try {
	                addConcurrentJob(concurrentJob);				
	            } catch (ClassNotFoundException e) {
	                logger.warn("{} class not found, is it in plugin or jar? =>{}", concurrentJob.getJobClass(), e.getMessage());
	            }
			}
		}
	}

	/**
	 * Add a job to Scheduler
	 * @param job
	 * @throws ClassNotFoundException
	 */
	public void addConcurrentJob(ConcurrentJob job) throws ClassNotFoundException {
		logger.info("adding job =>{}", job.getJobClass());
		schedulerProxy.addJob(getJobInfo(job));
	}

	/**
	 * Creates the job info from the job class and default locale name of concurrent job
	 * @param job represents job in database
	 * @return job info of ConcurrentJob
	 */
	private JobInfo getJobInfo(ConcurrentJob job) {
		// The job class serves as both key and class name, e.g. class a.b.ReportJob gives key
		// a.b.ReportJob and class name a.b.ReportJob, with the entity's default-locale name as the
		// job name.
		String jobKey = job.getJobClass();
	    JobInfo jobInfo = new JobInfo(jobKey);
	    jobInfo.setJobName(job.getDefaultLocaleName());
	    jobInfo.setClassName(job.getJobClass());
	    return jobInfo;
	}

	/**
	 * Delete a concurrent job from the scheduler and the database.
	 * @param jobId
	 */
	public String deleteConcurrentJob(Long jobId) throws UnAuthorizedOrbitActionException {
		logger.debug("Deleting job with id =>{}", jobId);
		ConcurrentJob job = concurrentJobRepository.getOne(jobId);
		checkAuthorization(job);
		// The scheduler entry is removed before the database row, and the audit event is built
		// last from the entity that is still held in memory.
		schedulerProxy.deleteJob(getJobInfo(job));
		concurrentJobRepository.delete(job);
		EventContext context = new JobAuditTranslator(AuditActionType.JOB, job.getName(null)+ " Job has deleted", AuditChangeType.DELETE, job, null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(context);
		auditEventRegister.register(builder);
		return SUCCESS;
	}

	public String pauseJob(ConcurrentJob job) {
		// The scheduler is paused first, and then the isPaused flag is saved so that the stored
		// job matches the scheduler state.
		schedulerProxy.pauseJob(getJobInfo(job));
		job.setIsPaused(true);
		concurrentJobRepository.save(job);
		EventContext context = new JobAuditTranslator(AuditActionType.JOB, job.getName(null)+ " Job has paused", AuditChangeType.PAUSE, job, null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(context);
		auditEventRegister.register(builder);
		return SUCCESS;
	}

	public String pauseJob(Long jobId) throws UnAuthorizedOrbitActionException {
		ConcurrentJob job = getOne(jobId);
		checkAuthorization(job);
		return pauseJob(job);
	}

	public String resumeJob(ConcurrentJob job) {
		// Mirror of pauseJob: the scheduler resumes first, then the flag is cleared and saved,
		// then an audit event is registered.
		schedulerProxy.resumeJob(getJobInfo(job));
		job.setIsPaused(false);
		concurrentJobRepository.save(job);
		EventContext context = new JobAuditTranslator(AuditActionType.JOB, job.getName(null)+ " Job has resumed", AuditChangeType.RESUME, job, null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(context);
		auditEventRegister.register(builder);
		return "success";
	}

	public String resumeJob(Long jobId) throws UnAuthorizedOrbitActionException {
		ConcurrentJob job = getOne(jobId);
		checkAuthorization(job);		
		return resumeJob(job);
	}

	public ConcurrentJob getOne(Long jobId){
		// JpaRepository.getOne returns a lazy reference, so a missing id only fails when a field
		// is read, for example in checkAuthorization; findById below returns null instead.
		return concurrentJobRepository.getOne(jobId);
	}
	
	public ConcurrentJob findById(Long jobId){
		if(jobId != null) {
			Optional<ConcurrentJob> optionalJob=concurrentJobRepository.findById(jobId);
			if(optionalJob.isPresent()) {
				return optionalJob.get();
			}
		}
		return null;
	}

	public List<ConcurrentJob> getAlljobs(){
		return concurrentJobRepository.findAll();
	}
	
	public List<ConcurrentJob> getNonHiddenjobs(){
		return concurrentJobRepository.findByHiddenFalse();
	}
	
	public ConcurrentJob getJobFromJobClass(String jobClass) {
		List<ConcurrentJob> jobs = concurrentJobRepository.findByJobClass(jobClass);
		ConcurrentJob  concurrentJob =null; 
		if(jobs!=null&& !jobs.isEmpty()) {
			// When several rows share a class, the export/import job class is resolved by the
			// object key EXPORTJOB, and any other class takes the first row; no rows gives null.
			if(jobs.size()>1) {
				if(jobClass.equals("com.mivirel.reporting.job.ExportImportMetaObjectJob")) {
					concurrentJob=getExportJob(jobs);
				}else {
					concurrentJob=jobs.get(0);
				}
			} else {				
				concurrentJob=jobs.get(0);			
	        }
		}
		return concurrentJob;
	}

	private ConcurrentJob getExportJob(List<ConcurrentJob> jobs) {
		for(ConcurrentJob job:jobs) {
			if(job.getObjectKey().equals("EXPORTJOB")) {
				return job;
			}
		}
	    return null;
	}
	
	public void resyncJobs() throws IOException {
    	// The path is set on the loader before getResource reads it, so these two calls must stay
    	// in this order; try-with-resources closes the stream.
    	resourceLoader.setFilePath("META-INF/orbit_seeded_jobs.xml");
    	try (InputStream resource = resourceLoader.getResource();) {
    		List<ConcurrentJob> existingSeededJobs = concurrentJobRepository.findAll();
    		
    		XStream txstream = new XStream();
    		
    		// XStream deserializes only the types this wildcard allows, which are under the
    		// application package, and the aliases map the XML elements list, orbitjob and
    		// localeString to their classes.
    		txstream.allowTypesByWildcard(new String[] { "com.mivirel.reporting.**" });
            txstream.alias("list", List.class);
            txstream.alias("orbitjob", ConcurrentJob.class);
            txstream.alias("localeString", LocalizedString.class);
    		List<ConcurrentJob> seededJobs = (List<ConcurrentJob>)txstream.fromXML(resource);
    		
	        if (CollectionUtils.isNotEmpty(seededJobs)) {
		        for (ConcurrentJob seededJob : seededJobs) {
		        	// contains relies on ConcurrentJob equality, so a seeded job that is already
		        	// stored is skipped and only new ones are saved, each with one security entry
		        	// for the named role.
		        	if(!existingSeededJobs.contains(seededJob)) {
		                Set<MetaObjectSecurity> sharedJobRoles = new HashSet<MetaObjectSecurity>();
		                MetaObjectSecurity security = new MetaObjectSecurity();
		                security.setMetaObject(seededJob);
		                security.setRole(roleRepository.findByName("ORBIT ADMIN ROLE"));
		                security.setAccess(24);
		                sharedJobRoles.add(security);
		                seededJob.setMetaObjectSecurity(sharedJobRoles);	            	
		        		concurrentJobRepository.save(seededJob);
		        	}
				}
			}
    	}
	}

	public void deleteAllConcurrentJobs() {
		concurrentJobRepository.deleteAll();
	}
	
	private void checkAuthorization(ConcurrentJob job) throws UnAuthorizedOrbitActionException {
		AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(job.getId());
		// Access is granted when the first permission flag for this job is set or the logged-in
		// user created it; e.g. with the flag false and a creator id of 7, user 7 passes and user
		// 8 gets UNAUTHORIZED.
		boolean accessPermissions[] = aclSecurityDTO.getAccessPermissions();
		// Comparing longValue() avoids comparing two Long objects by reference, which can be false
		// for equal ids outside the boxed-value cache.
		if(!accessPermissions[0] && job.getCreatedBy().longValue() != SecurityUtils.loggedInUser().getId().longValue()) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}
	}
}
