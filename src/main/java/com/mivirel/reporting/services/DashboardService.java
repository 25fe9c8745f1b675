/*
 * Exports a dashboard report: the dashboard's groups and parts become a DashboardModel, each
 * non-table part kept in that model is captured as an image by a renderer script loading a
 * snapshot URL, and then one file is written per requested output type, PDF through XSL-FO and
 * HTML as two files. generateDashboardExport creates a soft-deleted output process and delegates
 * to generateDashboardOutput, which can also run without a process id. A temporary access token
 * lets the snapshot page load the report and is deleted after capture or on failure.
 * getDashboardModel and the capture loop must skip the same parts to stay aligned.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.dto.dashboard.ClientDashboard;
import com.mivirel.reporting.dto.dashboard.ClientDashboardGroup;
import com.mivirel.reporting.dto.dashboard.ClientDashboardPart;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.job.exceptions.OrbitProcessException;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.publisher.constant.TemplateConstants;
import com.mivirel.reporting.publisher.model.ColumnModel;
import com.mivirel.reporting.publisher.model.DashboardModel;
import com.mivirel.reporting.publisher.model.ImageModel;
import com.mivirel.reporting.publisher.model.PublishModel;
import com.mivirel.reporting.publisher.model.TableModel;
import com.mivirel.reporting.publisher.service.PublisherService;
import com.mivirel.reporting.publisher.service.TemplateEngineService;
import com.mivirel.reporting.publisher.util.PublisherUtil;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service class to export dashboards.
 */
@Service
public class DashboardService  {
	
	private final Logger logger = LoggerFactory.getLogger(DashboardService.class);
	@Autowired
	private ReportingProperties reportingProperties;
	@Autowired
	private MetaObjectService metaObjectService;
	
	@Autowired
	private AccessTokenRepository accessTokenRepository;
	
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	
	@Autowired
	private QueryResultService queryResultService;
	
	@Autowired
	private ProcessService processService;
	
	@Autowired
	private PublisherService publisherService;
	
	@Autowired
	private TemplateEngineService templateEngineService;
	
	@Autowired
	private UserService userService;
	
	public DashboardService() {
	}
	
	/**
	 * Creates an OUTPUT process for the job, marks it soft-deleted and saves it before generating,
	 * so the process already exists when generateDashboardOutput moves it to running; returns the
	 * path assigned for the last output handled, or an empty string if the job has no outputs.
	 */
	public String generateDashboardExport(Long reportId, String outputType, OrbitProcess orbitProcess) throws Exception {
		Long processId = this.processService.createOrbitProcess(null, OrbitProcessType.OUTPUT, null, orbitProcess);
		Process process = this.processService.findProcess(processId);
		process.setSoftDelete(true);
		this.processService.saveOrbitProcess(process);
		Map<String, Object> result = this.generateDashboardOutput(reportId, orbitProcess, processId);
		return (String) result.get("exportedFilePath");
	}
	
	
	/**
	 * Returns a map with exportedFilePath (path of the last output handled), publishModel and
	 * outputProcesses (the process records saved per output, empty when processId is null). A
	 * failure in token creation, model building or the loops' setup is logged, the token deleted,
	 * and the error rethrown wrapped in a plain Exception; a failure of one image or one output is
	 * logged and the rest still run.
	 */
	public Map<String, Object> generateDashboardOutput(Long reportId, OrbitProcess orbitProcess, Long processId)
			throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		String finalOutputFilePath = "";
		// With a process id, file names use that id; without one, names use a unique timestamp,
		// which is regenerated for each captured image, so output files take the last such value.
		Long uniqueId = processId == null ? PublisherUtil.getUniqueTimestamp() : null;
		AccessToken token = null;
		try {
			// The token lets the snapshot page load this report for the logged-in user; it is
			// embedded in every snapshot URL below and must outlive each capture, which is why it
			// is deleted only after the part loop.
			token = userService.createReportTemporaryAccessToken(SecurityUtils.loggedInUser(), reportId, 30, false);
			token.setTemporary(Boolean.TRUE);
			Process process = null;
			if(processId != null) {
				// Only a process-backed run tracks state; process stays null otherwise, and every
				// later use of it is guarded by processId != null.
				process = this.processService.setToRunningState(processId);
			}
			
			// Get the results and build the publish model
			Report orbitReport = (Report) metaObjectRepository.getOne(reportId);
			ClientDashboard dashboard = metaObjectService.convertToClientDashboard(orbitReport);

			// Builds one PublishModel per exportable part, in group then part order, running table
			// queries along the way.
			DashboardModel publishModel = getDashboardModel(dashboard, metaObjectService, metaObjectRepository,
					orbitProcess, SecurityUtils.getUserTenant().getName(), queryResultService);
			publishModel.setPageType(DashboardModel.GenerationType.MULTI_PAGE);
			logger.debug("Publish model is created for the report.");
			
			logger.debug("Started capturing images. WidgetType=>{}", orbitReport.getWidgetType());
			// The renderer script location is resolved for this process id; its absolute path is
			// passed to generateImage for every captured part.
			File file = reportingProperties.getPhantomjsFileLocation(processId); 
			String rendrerFile = file.getAbsolutePath();
			logger.debug("imageRendrerFilePath=>{}", rendrerFile);

			List<ClientDashboardGroup> groups = dashboard.getDashboardGroups();
			int index=0;
			List<PublishModel> allModels = new ArrayList<PublishModel>();
			for (ClientDashboardGroup clientDashboardGroup : groups) {
				List<ClientDashboardPart> parts = clientDashboardGroup.getParts();
				for (ClientDashboardPart clientDashboardPart : parts) {
					
					// These three skip rules (no report, filter widget, image or audio widget)
					// mirror getDashboardModel; index walks publishModel.getParts() in step, so a
					// part skipped here but not there would pair each later widget with the wrong
					// model.
					if(clientDashboardPart.getReport() == null) {
						continue;
					}
					
					Boolean filterWidget = false;
					Map<String, Object> widgetProperties = (Map<String, Object>) clientDashboardPart.getReport().getProperties().get("widgetProperties");
					// A missing filter flag counts as not a filter; a present flag is cast to
					// Boolean and only true skips the part.
					if(widgetProperties.get("filter") != null) {
						filterWidget = (Boolean) widgetProperties.get("filter");
						if(filterWidget) {
							continue;
						}
					}
					
					String reportType = clientDashboardPart.getReport().getReportType();
					
					// image and audio widgets have no publish model
					if(Arrays.asList("image","audio-player").contains(reportType)) {
					    continue;	
					}
					PublishModel pubModel = publishModel.getParts().get(index++);
					allModels.add(pubModel);
					// Only non-oper parts are ImageModel; TableModel parts need no capture and are
					// left as built.
					if (pubModel instanceof ImageModel) {
						ImageModel model = (ImageModel) pubModel;
						// Find the http address for to access the snapshot url of the Browser based charts
						
						try {
							String imageFilePath = null;
							String httpUrl = null;
							// Process-backed runs put processId into both the image name and the
							// snapshot URL, e.g. group 3, part 7, process 42 gives img-3-7-42.jpg
							// under the publish location.
							if (processId != null) {
								
								// Get image file location
								imageFilePath = reportingProperties.getPubLocation()+"img-"+clientDashboardGroup.getGroupId()+"-"+clientDashboardPart.getPartId() +"-"+processId+".jpg";
								// Populate http URL to access the snapshot url
								httpUrl = reportingProperties.getWebNodeUrl() +"/web/public/snapshot?processId="+ processId
								+"&reportId=" +orbitProcess.getReportId()+ "&groupId="+clientDashboardGroup.getGroupId() +"&partId="+clientDashboardPart.getPartId() 
								+ "&token="+token.getToken()+"&ss=Y";
								
								
							}else {
								 uniqueId = PublisherUtil.getUniqueTimestamp();
								imageFilePath = reportingProperties.getPubLocation()+"img-"+clientDashboardGroup.getGroupId()+"-"+clientDashboardPart.getPartId() +"-"+uniqueId+".jpg";
								httpUrl = reportingProperties.getWebNodeUrl() +"/web/public/snapshot?reportId=" +orbitProcess.getReportId()+ "&groupId="+clientDashboardGroup.getGroupId() +"&partId="+clientDashboardPart.getPartId() 
								+ "&token="+token.getToken()+"&ss=Y";
							}
							// The token is masked before logging because the URL carries it in
							// clear text.
							logger.debug("httpUrl=>{}", StringUtils.replace(httpUrl, token.getToken(), "****"));
							logger.debug("imageFilePath=>{}", imageFilePath);
							
							// Now after getting the httpUrl call phantomJs script 
							boolean generated = publisherService.generateImage(httpUrl, rendrerFile, imageFilePath, processId);
							// imageUrl is set whether or not generateImage reports success; the
							// returned flag only drives the log line.
							model.setImageUrl(imageFilePath);
							model.getProperties().put("report", clientDashboardPart.getReport());
							if (generated) {
								logger.debug("Image generated successfully.");
							}
						} catch (Exception e) {
							// A capture failure marks the whole process completed with the error
							// text but does not stop the loop; remaining parts and all outputs
							// still run.
							if (processId != null) {
								this.processService.setToCompletedState(processId, e.toString());
							}
							logger.debug("Error when capturing image for dashbaord.", e);
						}
					}
					
					
				}
			}
			
			try {
				// Deleted once every capture is done; a failure here is only logged so output
				// generation still proceeds.
				accessTokenRepository.delete(token);
			}catch (Exception e) {
				logger.error("Error when deleting access token", e);
			}
			
			int cnt = 0;
			List<Process> outputProcesses = new ArrayList<Process>();
			// Each requested output type is handled in turn; cnt counts them so the first output
			// reuses processId and each later one gets a child process.
			for (ScheduleOutput scheduleOutput : orbitProcess.getOutputs()) {
				Long newProcessId = processId;
				try {
					
					// If its multioutput then create a process for every output
					if(cnt > 0 && processId != null) {
						// Create a new process for every output
						newProcessId = this.processService.createOrbitProcess(processId, OrbitProcessType.OUTPUT, null, orbitProcess);
						process = this.processService.setToRunningState(newProcessId);
						logger.debug("New output process created for the output=>{}", scheduleOutput.getOutputType());
					}
					String outputFilePath = null;
					
					 // Only process-backed runs record path and type on the process and collect it
					 // in outputProcesses; process is the original for the first output and the
					 // child for later ones.
					 if (processId != null) { 
						  
						 outputFilePath = reportingProperties.getPubLocation()+
						 newProcessId+"."+scheduleOutput.getOutputType().toLowerCase();
						  
					  process.setOutputFilePath(outputFilePath);
					  process.setOutputType(scheduleOutput.getOutputType());
					  this.processService.saveOrbitProcess(process);
					  outputProcesses.add(process);
					  
					  } else {
						  outputFilePath = reportingProperties.getPubLocation()+
								  uniqueId+"."+scheduleOutput.getOutputType().toLowerCase();
						  }
					 
					// Overwritten on each iteration, so the returned path is that of the last
					// output reached.
					finalOutputFilePath = outputFilePath;
					logger.debug("outputFile path changed to=>{}", outputFilePath);	
					
					String genXsl = null;
					// PDF: the dashboard model is rendered to XSL-FO text whose bytes go to
					// publishOutput with outputFilePath as the target.
					if ("PDF".equals(scheduleOutput.getOutputType())) {
						genXsl = templateEngineService.getDashboardPdfXSLFO(publishModel);
						logger.debug("Generated XSL from table publish model.");
						logger.debug("*******************************");
						logger.debug(genXsl);
						logger.debug("*******************************");
						
						publisherService.publishOutput(null, genXsl.getBytes(), outputFilePath, scheduleOutput.getOutputType());
						logger.debug("Output generated successfully.");
						// Child processes are completed here on success; the first output's
						// process is not marked completed in this branch.
						if(cnt>0 && processId != null) {
							this.processService.setToCompletedState(newProcessId, null);
						}
					} else if ("HTML".equals(scheduleOutput.getOutputType())) {
						
						FileWriter writer = null;
						try {
							// HTML is written twice: this call with false goes to outputFilePath,
							// and the call with true below goes to a sibling file with a -1
							// suffix, e.g. 42-1.html.
							genXsl = templateEngineService.getDashboardHTML(publishModel, false);
							
							// Publish the file at given location
							writer = new FileWriter(outputFilePath);
							writer.write(genXsl);
							if(cnt>0 && processId != null) {
								this.processService.setToCompletedState(newProcessId, null);
							}
						}finally {
							// Close failures are swallowed so an already written file is not
							// reported as a failed output.
							try {
								if(writer != null) {
									writer.close();
								}
							}catch (Exception e) {
								// ignored
							}
						}
						
						
						
						String outputFilePath1 = null;
						 if (processId != null) { 
							 outputFilePath1 = reportingProperties.getPubLocation()+
						    newProcessId + "-1."+scheduleOutput.getOutputType().toLowerCase(); 
						   } else {
							   outputFilePath1 = reportingProperties.getPubLocation()+
									    uniqueId + "-1."+scheduleOutput.getOutputType().toLowerCase(); 
								   }
						
						writer = null;
						try {
							genXsl = templateEngineService.getDashboardHTML(publishModel, true);
							writer = new FileWriter(outputFilePath1);
							writer.write(genXsl);
						}finally {
							try {
								if(writer != null) {
									writer.close();
								}
							}catch (Exception e) {
								// ignored
							}
						}
						
						
						
						
						
					}else if ("XLSX".equals(scheduleOutput.getOutputType())) {
						// No XLSX file is written in this method; for later outputs both the child
						// and the original process are marked completed.
						if(cnt>0 && processId != null) {
							this.processService.setToCompletedState(newProcessId, null);
							this.processService.setToCompletedState(processId, null);
						}
					}
				} catch (Exception e) {
					// An output failure marks both the current and the original process completed
					// with the error text, then the loop moves to the next output type; for the
					// first output both ids are the same process.
					if (processId != null) {
						this.processService.setToCompletedState(newProcessId, e.toString());
						this.processService.setToCompletedState(processId, e.toString());
					}
					logger.debug("Error when generating output=>" + scheduleOutput.getOutputType(), e);
				}
				cnt++;
			}
			
			result.put("exportedFilePath", finalOutputFilePath);
			result.put("publishModel", publishModel);
			result.put("outputProcesses", outputProcesses);
			return result;
		} catch (Exception e) {
			// The token is deleted here too because the normal deletion after the part loop may
			// not have been reached.
			logger.error("Error while creating publish model Object", e);
			if (token != null) {
				try {
					accessTokenRepository.delete(token);
				} catch (Exception ex) {
					logger.error("Error when deleting access token", ex);
				}
			}
			throw new Exception(e.getMessage(), e);
		}
	}
	
	
	/**
	* Prepares & Returns PublishModel object based on the dashboard object passed.
	* 
	* @param db
	*            dashboard object
	* @param metaObjectService
	*            service instance
	* @param businessUnitName
	*            for which report has to be exported
	* @return DashboardModel
	 * @throws OrbitProcessException 
	*/
	private DashboardModel getDashboardModel(ClientDashboard db,
			MetaObjectService metaObjectService, MetaObjectRepository metaObjectRepository,
			 OrbitProcess orbitProcess, String businessUnitName, QueryResultService queryResultService) throws OrbitProcessException {
		logger.debug("Creating publish model Object");
		DashboardModel dm = new DashboardModel();
		
		// The header is the dashboard name; the model name falls back to that name when the
		// description is blank.
		dm.setBusinessUnitName(businessUnitName);
		dm.setHeader(db.getName());
		dm.setName(StringUtils.isBlank(db.getDescription()) ? db.getName() : db.getDescription());

		// The page width in parts comes from a template constant, not from the dashboard.
		dm.setColumnCount(TemplateConstants.PAGE_DEFAULT_WIDTH_IN_PARTS);

		for (ClientDashboardGroup gp : db.getDashboardGroups()) {

			for (ClientDashboardPart part : gp.getParts()) {
				ClientReport rep = part.getReport();
				
				if(rep == null) {
					continue;
				}
				
				Boolean filterWidget = false;
				Map<String, Object> widgetProperties = (Map<String, Object>) part.getReport().getProperties().get("widgetProperties");
				if(widgetProperties.get("filter") != null) {
					filterWidget = (Boolean) widgetProperties.get("filter");
					if(filterWidget) {
						continue;
					}
				}
				
				String reportType = part.getReport().getReportType();
				
				// image and audio widgets have no publish model
				if(Arrays.asList("image","audio-player").contains(reportType)) {
				    continue;	
				}

				// Each kept part becomes a model placed by its column, row, width and height, so
				// the output layout follows the dashboard grid.
				PublishModel pm = getReportModel(rep, orbitProcess, businessUnitName, queryResultService);

				pm.setCol(part.getColumnIndex());
				pm.setRow(part.getRowIndex());
				pm.setBusinessUnitName(businessUnitName);
				// The part's column width is cast to int before it is stored.
				pm.setWidth((int) part.getColumnWidth());
				pm.setHeight(part.getHeight());

				dm.getParts().add(pm);
			}
		}
		return dm;
	}
	
	
	/**
	* Returns Report model from a client report object.
	* 
	* @param rep
	*            rep
	* @param orbitProcess
	*            process
	* @return PublishModel
	*/
	public PublishModel getReportModel(ClientReport rep, Long processId, OrbitProcess orbitProcess,
			 String businessUnitName) {
		// Passes no query service, so an oper report yields a table with columns but no rows,
		// since populateTablemodel queries only when the service is non-null.
		return getReportModel(rep, processId, orbitProcess, businessUnitName, null);
	}
	
	private PublishModel getReportModel(ClientReport rep, OrbitProcess orbitProcess,
			String businessUnitName, QueryResultService queryResultService) {

		// Only reportType oper becomes a TableModel; every other type becomes an ImageModel
		// carrying the job params, whose image is filled in by the capture loop in
		// generateDashboardOutput.
		if ("oper".equals(rep.getReportType())) {

			return populateTablemodel(businessUnitName, rep, queryResultService);
		} else {
			ImageModel im = new ImageModel(null);

			im.setHeader(rep.getName());
			im.setProperties(orbitProcess.getJobParams());

			return im;
		}
	}
	
	private PublishModel getReportModel(ClientReport rep, Long processId, OrbitProcess orbitProcess,
			 String businessUnitName, QueryResultService queryResultService) {

		if ("oper".equals(rep.getReportType())) {

			return populateTablemodel(businessUnitName, rep, queryResultService);
		} else {
			ImageModel im = new ImageModel(null);

			im.setHeader(rep.getName());
			im.setProperties(orbitProcess.getJobParams());

			return im;
		}
	}
	
	
	private TableModel populateTablemodel(String businessUnitName, ClientReport clientReport, QueryResultService queryResultService) {
		TableModel tm = new TableModel();
				
		int i = 0;
		for (ClientSelection col : clientReport.getClientQueryModel().getSelections()) {
			ColumnModel cm = new ColumnModel();
			
			cm.setHeader(col.getName());
			// Columns are named COL0, COL1 and so on in selection order, while the header keeps
			// the selection's display name.
			cm.setName("COL"+i++);
			Map<String, Object> properties = col.getProperties();
			// A format is filled in only when none is set: string columns take their aln property
			// as fmt, every other data type gets the number pattern ####,##,##0.00.
			if(properties.get("fmt") == null) {
				DataType dataType = (DataType) properties.get("datatype");
				if(dataType.equals(DataType.STRING)) {
					properties.put("fmt", properties.get("aln"));
				}else {
					properties.put("fmt", "####,##,##0.00");
				}
			}
			
			cm.setProperties(properties);
			
			tm.getColumns().add(cm);
		}
		
		OrbitQueryResult queryResult = null;
		try {
			// Rows are fetched only when a query service is supplied; metadata, executor,
			// execution and connection failures are logged at debug level and the table is
			// returned without results.
			if(queryResultService != null) {
				queryResult = queryResultService.getQueryResult(clientReport.getClientQueryModel());
				tm.setTableResults(queryResult.getRowMap());	
			}
			
		}  catch (OrbitMetadataException | QueryExecutorCreationException| OrbitQueryExecutionException | DataSourceConnectionFailedException e) {
			logger.debug("TableModel query result issue : {}",e.getMessage());
		} 
		
		tm.setHeader(clientReport.getName());
		// The table's name is the report description, while its header is the report name.
		tm.setName(clientReport.getDescription());
		tm.setBusinessUnitName(businessUnitName);
		
		return tm;
	}
	
}
