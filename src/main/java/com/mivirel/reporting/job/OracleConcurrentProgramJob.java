/*
 * Runs a scheduled report as a request on an Oracle concurrent-program back end and waits for it
 * to finish. executeJob marks the process running, flattens the report parameters into a
 * name-to-value map, submits them through OracleErpAdapter and records the returned request id on
 * the process. It then polls fnd_concurrent_requests every five seconds through
 * findRequestCompletionStatus, whose row mapper fills an OracleRequest, until the phase code is
 * "C". The completion message is saved and logged, and a status code of "E" becomes a thrown
 * exception. The report's AUTH_KEY property selects the data source key used for submission,
 * polling and fetching the request file.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.metadata.util.OrbitDateUtils;
import com.mivirel.reporting.repositories.AuthorityDetailsRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.OracleErpAdapter;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class OracleConcurrentProgramJob extends OrbitInterruptableQuartzJob {

	private final Logger logger = LoggerFactory.getLogger(OracleConcurrentProgramJob.class);

	@Autowired
	private ProcessService processService;
	@Autowired
	private OracleErpAdapter oracleErpAdapter;
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	@Autowired
	private UserDataSourceManager userDataSourceManager;
	@Autowired
	private AuthorityDetailsRepository authorityDetailsRepository;
	
	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getMergedJobDataMap();
		// processId and orbitProcess come from the merged map, so a value set on the trigger
		// overrides one stored on the job detail.
		Long processId = dataMap.getLongValue("processId");
		logger.info("Started oracle concurrent. Job key=>{} and processId=>{}",context.getJobDetail().getKey(),processId);
		// This returned process object is the one that later receives the request id, output path
		// and completion message before each save.
		com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
		logger.info("Job status changed to RUNNING.");
		OrbitProcess orbitProcess = (OrbitProcess)dataMap.get("orbitProcess");
		Long reportId = orbitProcess.getReportId();
		List<HashMap<String, Object>> _report_params = (List<HashMap<String, Object>>) orbitProcess.getJobParams().get("reportParams");
		Map<String, Object> reportExtraParams = (Map<String, Object>) orbitProcess.getJobParams().get("reportExtraParams");
		// The chain from report to AUTH_KEY property to AuthorityDetail to data source object key
		// yields the one key passed to submitOracleProgram, to every status query and to
		// getRequestFile.
		Report report = (Report)metaObjectRepository.getOne(reportId);
		String authKey = (String)report.getProperty("AUTH_KEY");
		logger.info("authKey=>{}", authKey);
		AuthorityDetail authorityDetail = authorityDetailsRepository.findByAuthKey(authKey);
		String dataSourceKey = authorityDetail.getDataSource().getObjectKey();
		logger.info("dataSourceKey=>{}",dataSourceKey);
		try {
			Map<String, Object> paramValues = new HashMap<String,Object>();
			if (_report_params != null) {
				logger.info("Parameters");
				logger.info("**************************************");
				Iterator it;
				// Each element of reportParams is one parameter's map. Its "name" entry gives the
				// key. "value" and "value1" both set the scalar, and because they are read in the
				// map's own iteration order, the one visited last wins. A non-null "values" or
				// "values1" list replaces the scalar.
				for (HashMap<String, Object> hashMap : _report_params) {
					it = hashMap.entrySet().iterator();
					Object value = null;
					List<Object> values = null;
					String paranName = null;
					String datatype = null;
					while (it.hasNext()) {
						Map.Entry param = (Map.Entry) it.next();
						if("name".equals(param.getKey())){
							paranName = (String)param.getValue();
						}else if("values1".equals(param.getKey())){
							if(param.getValue() != null){
								values = (List)param.getValue();
							}
						}else if("values".equals(param.getKey())){
							if(param.getValue() != null){
								values = (List)param.getValue();
							}
						}else if("value1".equals(param.getKey())){
							value = param.getValue();
						}else if("value".equals(param.getKey())){
							value = param.getValue();
						}else if("type".equals(param.getKey())){
							datatype = (String)param.getValue();
						}
					}
							
					// Example: {"name":"P_ORG","value":"10","values":["10","20"]} puts P_ORG =
					// [10, 20]. With "values" null or absent it puts P_ORG = "10".
					if(values != null){
						value = values;
					}
					// A DATE parameter is passed through OrbitDateUtils.getUTCToDate and sent as
					// text in the pattern yyyy/MM/dd HH:mm:ss with a 24-hour clock. A null value
					// skips this and stays null.
					if(value != null && "DATE".equals(datatype)){
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						value = simpleDateFormat.format(OrbitDateUtils.getUTCToDate(value));
					}
					// A later parameter with the same name overwrites an earlier one in
					// paramValues.
					paramValues.put(paranName, value);
					logger.info("{} = {}", paranName, value);
				}

				logger.info("**************************************");
			}
			// If submission throws DataSourceConnectionFailedException, this method has not yet
			// saved anything on the process, and the job ends with a JobExecutionException.
			Long requestId = oracleErpAdapter.submitOracleProgram(dataSourceKey, report, paramValues, reportExtraParams);
			process.getAdditionalInfo().put("REQUEST_ID", requestId);
			process.getAdditionalInfo().put("AUTH_KEY", authKey);
			logger.info("Oracled request submitted successfully. RequestId=>{}", requestId);
			
			// Example: a JOB_OUTPUT_TYPE of "PDF" for process 42 gives the path
			// "ORACLE_REQUEST/42.pdf", while the stored output type stays "PDF". A blank or
			// missing property gives "ORACLE_REQUEST/42.txt" and type "txt".
			String outputType = (String)report.getProperty("JOB_OUTPUT_TYPE");
			if(StringUtils.isBlank(outputType)) {
				outputType = "txt";
			}
			process.setOutputFilePath("ORACLE_REQUEST/"+processId+"."+outputType.toLowerCase());
			process.setOutputType(outputType);
			
			// The request id, auth key and output path are saved before polling starts, and the
			// saved copy is the one updated afterwards.
			process = processService.saveOrbitProcess(process);
			try	{
				OracleRequest oracleRequest;
				// The sleep comes before each query, so the first status check happens five
				// seconds after submission. The loop ends when a row with phase "C" is read, or
				// when OrbitInterruptableQuartzJob.interrupt breaks the sleep.
				do{
					Thread.sleep(5000);
					oracleRequest = findRequestCompletionStatus(requestId, userDataSourceManager, dataSourceKey);
				}while(oracleRequest == null || !"C".equals(oracleRequest.getPhaseCode()));
				
				// The completion message is stored whatever the status code, so it is kept even
				// for a request that ends in error.
				process.getAdditionalInfo().put("COMPLETION_MESSAGE", oracleRequest.getCompletionMessage());
				processService.saveOrbitProcess(process);
				
				logger.info("Process completed with status code=>{} and completion message=>{}",oracleRequest.getStatusCode(),oracleRequest.getCompletionMessage());
				logger.info("Log from oracle concurrent program");
				logger.info("**********************************");
				// The request file is read only to be logged at debug level. Any failure to get or
				// read it is caught, and only the completion message is logged, so the file never
				// affects the job result.
				try (InputStream inputStream = oracleErpAdapter.getRequestFile(requestId, 3, dataSourceKey)) {
					if(inputStream != null) {
						String text = IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());
						inputStream.close();
						logger.debug(text);
					}
					
					logger.debug(oracleRequest.getCompletionMessage());
					
				} catch (Exception e) {
					logger.debug(oracleRequest.getCompletionMessage());
				}
				
				logger.info("***************END****************");

				// Status "E" is checked only after the message is saved and the log is written,
				// then reported to Quartz as an unchecked exception carrying the completion
				// message.
				if("E".equals(oracleRequest.getStatusCode())) {
					logger.info("Error when running oracle concurrent program");
					throw new RuntimeException(oracleRequest.getCompletionMessage());
				}
				
			}catch (InterruptedException e) {
				// On interrupt the flag is restored and the method returns without throwing, so
				// the base class logs the job as not completed.
				logger.info("Error when wait process=>{}",e);
				Thread.currentThread().interrupt();
			}
		}catch(DataSourceConnectionFailedException e) {
			// Connection failures from the submission or from any polling query are wrapped so
			// that Quartz receives a JobExecutionException.
			logger.error("Data source connection failed for oracle concurrent program", e);
			throw new JobExecutionException(e);
		}
	}
	
	/**
	 * A new JdbcTemplate is built on the data source for the key at each poll, and the single row
	 * for the request id is mapped into an OracleRequest. The userDataSourceManager parameter
	 * shadows the field of the same name; executeJob passes the field itself.
	 */
	private OracleRequest findRequestCompletionStatus(Long requestId,UserDataSourceManager userDataSourceManager,String dataSourceKey) throws DataSourceConnectionFailedException {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(userDataSourceManager.getDataSource(dataSourceKey));
		String sql = "select phase_code,status_code,completion_text from fnd_concurrent_requests where request_id=?";
		return (OracleRequest)jdbcTemplate.queryForObject(sql, new Object[] {requestId}, new OracleRequestRowMapper());
	}
	
	/**
	 * Holds the three columns read for one request: phase_code decides when polling stops, and
	 * status_code decides whether the job fails.
	 */
	class OracleRequest{
		private String phaseCode;
		private String statusCode;
		private String completionMessage;
		
		
		public String getPhaseCode() {
			return phaseCode;
		}
		public void setPhaseCode(String phaseCode) {
			this.phaseCode = phaseCode;
		}
		public String getStatusCode() {
			return statusCode;
		}
		public void setStatusCode(String statusCode) {
			this.statusCode = statusCode;
		}
		public String getCompletionMessage() {
			return completionMessage;
		}
		public void setCompletionMessage(String completionMessage) {
			this.completionMessage = completionMessage;
		}
		
		
	}
	
	/**
	 * Implemented as a raw RowMapper, so mapRow returns Object and findRequestCompletionStatus
	 * casts it back to OracleRequest. Columns are read by name, so the query must keep these
	 * column names.
	 */
	class OracleRequestRowMapper implements RowMapper{

		@Override
		public Object mapRow(ResultSet rs, int arg1) throws SQLException {
			OracleRequest request = new OracleRequest();
			request.setPhaseCode(rs.getString("phase_code"));
			request.setStatusCode(rs.getString("status_code"));
			request.setCompletionMessage(rs.getString("completion_text"));
			return request;
		}
		
	}
	
}
