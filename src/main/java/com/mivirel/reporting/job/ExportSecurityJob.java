/*
 * Runs as a Quartz job that writes the access entries of selected metadata objects to an XML file
 * named after the process id. It first marks the process running and sets its log path. It then
 * reads four flags and an optional id list from the "exportSecurityJobParams" map, and picks
 * objects either by those ids or by the types the flags turn on. Reports under any selected folder
 * are added. Each object's security set is flattened into role/user/access records and serialized.
 * Only after the write succeeds is the output path and type saved on the process.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransMetaObjectSecurity;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSecurityObject;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.serialize.XStreamSerializationServiceImpl;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("unchecked")
@Component
public class ExportSecurityJob extends OrbitInterruptableQuartzJob {

	private final Logger logger = LoggerFactory.getLogger(ExportSecurityJob.class);
	
	@Autowired
	private ProcessService processService;
	
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	
	@Autowired
	private ReportingProperties reportingProperties;
	
	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getMergedJobDataMap();
		Long processId = dataMap.getLongValue("processId");
		logger.info("Started ExportSecurityJob. Job key=>{}, processId=>{}",context.getJobDetail().getKey(), processId);
		// The returned process entity is kept so the output path and type can be set on it at the
		// end, after the file is written.
		com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
		
		logger.info("Job status is changed to RUNNING state");
		OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
		Map<String, Object> jobParams = orbitProcess.getJobParams();
		String logFilePath = processService.setLogFilePath(processId);
		logger.info("Log file path is updated to =>{}", logFilePath);

		String outputDir = reportingProperties.getPubLocation();

		// No separator is inserted, so the publish location must already end with one; for example
		// "/pub/" and process 42 give "/pub/42.xml".
		String fileName = outputDir + processId+".xml";
		List<Integer> items = new ArrayList<>();
		// The map must be present under this key, since every flag and the item list are read from
		// it.
		Map<String,Object> exportSecurityJobParams =(Map<String, Object>) jobParams.get("exportSecurityJobParams");
		Boolean reportSecurity = (Boolean) exportSecurityJobParams.get("reportSecurity");
		// A missing flag counts as false, so only flags explicitly set to true select a type.
		if (reportSecurity == null) reportSecurity = false;
		Boolean domainSecurity = (Boolean) exportSecurityJobParams.get("domainSecurity");
		if (domainSecurity == null) domainSecurity = false;
		Boolean folderSecurity = (Boolean) exportSecurityJobParams.get("folderSecurity");
		if (folderSecurity == null) folderSecurity = false;
		Boolean jobSecurity = (Boolean) exportSecurityJobParams.get("jobSecurity");
		if (jobSecurity == null) jobSecurity = false;
		Object itemsObj = exportSecurityJobParams.get("items");
		// The item list is used only when the value is a List; its elements are cast to Integer
		// without a check.
		if(itemsObj instanceof List<?>)  {
			items = (List<Integer>) itemsObj;
		}


		logger.info("Export Report Security : {}", reportSecurity);
		logger.info("Export Domain Security : {}", domainSecurity);
		logger.info("Export Folder Security : {}", folderSecurity);
		logger.info("Export Job Security : {}", jobSecurity);
		
		// Each enabled flag adds one type, so this list holds zero to four classes for the type
		// query below.
		List<Class> classTypes = new ArrayList<>();
		if(Boolean.TRUE.equals(reportSecurity)) {
			classTypes.add(Report.class);
		}
		if(Boolean.TRUE.equals(domainSecurity)) {
			classTypes.add(Category.class);
		}
		if(Boolean.TRUE.equals(folderSecurity)) {
			classTypes.add(Folder.class);
		}
		if(Boolean.TRUE.equals(jobSecurity)) {
			classTypes.add(ConcurrentJob.class);
		}
		List<MetaObject> metaobjects = new ArrayList<>();
		// Explicit ids take precedence and the flags are then ignored: items [5, 7] with
		// reportSecurity true export only objects 5 and 7. With no ids and no flags, the list
		// stays empty and a file with no records is still written.
		if(items!= null && !items.isEmpty()) {
			for(Integer item:items) {
				// Ids are widened as unsigned, so a non-negative id keeps its value (7 becomes
				// 7L).
				metaobjects.add(metaObjectRepository.getOne(Integer.toUnsignedLong(item)));
			}
		}else if(classTypes != null && !classTypes.isEmpty()) {
			metaobjects=metaObjectRepository.findAllByType(classTypes.toArray(new Class[classTypes.size()]));
		}
		//getting report references for the folders when the folders are selected
		List<MetaObject> childMetaObjects = new ArrayList<>();
		// Children are gathered in a separate list and appended after the loop, because adding to
		// metaobjects while iterating it would break the iteration.
		for(MetaObject metaObject: metaobjects) {
			if(metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
				List<Class> classes = new ArrayList<>();
				classes.add(Report.class);
				childMetaObjects.addAll(metaObjectRepository.findLogicalModelChildren(metaObject.getId(), classes));
			}
		}
		metaobjects.addAll(childMetaObjects);
		
		List<TransMetaObjectSecurity> securityObjects = new ArrayList<>();
		
		// Each security entry becomes one record, so an object with two role entries and one user
		// entry yields three records, and an object with none yields nothing.
		for(MetaObject metaObject: metaobjects) {
			Set<MetaObjectSecurity> metaObjectSecuritySet = metaObject.getMetaObjectSecurity();
			for(MetaObjectSecurity metaObjectSecurity : metaObjectSecuritySet) {
				TransMetaObjectSecurity tm = new TransMetaObjectSecurity();
				tm.setObj_key(metaObject.getObjectKey());
				tm.setObj_type(metaObject.getObjType());
				tm.setAccess(metaObjectSecurity.getAccess());
				// Role and user are each read null-safely; an entry with only a role gets role
				// name and key with a null user, and the reverse.
				tm.setRole(metaObjectSecurity.getRole()!=null?metaObjectSecurity.getRole().getName():null);
				tm.setRoleKey(metaObjectSecurity.getRole()!=null?metaObjectSecurity.getRole().getAuthRoleKey():null);
				tm.setUser(metaObjectSecurity.getUser()!=null?metaObjectSecurity.getUser().getLogin():null);

				securityObjects.add(tm);
			}
		}
		
		TransSecurityObject tso = new TransSecurityObject();
		tso.setSecurityObjects(securityObjects);
		try {
			XStreamSerializationServiceImpl xStreamSerializationServiceImpl = new XStreamSerializationServiceImpl();
			xStreamSerializationServiceImpl.saveStream(tso, fileName);
		} catch (IOException e) {
			logger.info("Failed writing to file!",e);
			throw new JobExecutionException(e);
		}
		// The output path and type are recorded after the write succeeds; a failed write ends the
		// job with an error.
		process.setOutputFilePath(fileName);
		process.setOutputType("XML");
		processService.saveOrbitProcess(process);
		logger.info("Metaobjects security exported successfully. fileName {}",fileName);
	}
}
