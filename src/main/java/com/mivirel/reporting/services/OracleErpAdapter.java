/*
 * Connects the reporting metadata store to an Oracle concurrent-program environment reached
 * through user data sources. Search and import read program definitions through SQL loaded from a
 * properties file. Import turns each program into a Folder and Report meta object carrying job
 * properties, client parameters, list-of-values query models built by the AutoModeler, and role
 * security. At run time submitOracleProgram builds a PL/SQL call from the report's stored
 * JOB_PARAMS and returns a request id, which getRequestFile and cancelRequest take to fetch output
 * or cancel the run. Positional binds in each call must match the placeholders of the configured
 * SQL text.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.QuerySettings;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.dto.ImportOracleReportDTO;
import com.mivirel.reporting.dto.OracleReportParameter;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.web.controllers.AuthorityHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;
import javax.validation.ConstraintViolationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@PropertySource(value = { "classpath:/META-INF/oracle_adapter_queries.properties" })
public class OracleErpAdapter {
	
	private static final Logger logger = LoggerFactory.getLogger(OracleErpAdapter.class);

	// Takes one bind, the program short name; each returned row is mapped by column name onto
	// OracleReportParameter properties.
	@Value("${oracle.cp.parameters.sql}")
	private String parametersSql;
	
	// Takes one bind, the pattern built in searchOracleReports.
	@Value("${oracle.cp.search.sql}")
	private String searchSql;

	// Takes the program short name and must return an auth_role_key column, read by name during
	// import.
	@Value("${oracle.cp.security.sql}")
	private String securitySql;
	
	// Must have an out VARCHAR at position 1 for the file URL, the file type at 2 and the request
	// id at 3.
	@Value("${oracle.cp.requestfile.plsql}")
	private String requestFilePlSqlBlock;

	// Must contain the token REPLACE_ARGS and exactly eleven leading placeholders in the order
	// bound by submitOracleProgram.
	@Value("${oracle.cp.submit.plsql}")
	private String submitPlSqlBlock;
	
	@Value("${oracle.cp.templates.sql}")
	private String templatesSql;
	
	@Autowired
	private MetaObjectRepository metaObejctRepository;
	
	@Autowired
	private UserDataSourceManager userDataSourceManager;
	
	@Autowired
	private RoleRepository roleRepository;
	
	@Autowired
	private AutoModeler autoModeler;
	
	@Autowired
	private AuthorityHelper authorityHelper;
	
	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;
	
	
	
	/**
	 * Searches for the list of reports in oracle equivalent to the supplied text
	 * @param datasourceKey
	 * @param searchText
	 * @return
	 * @throws DataSourceConnectionFailedException 
	 */
	public List<ImportOracleReportDTO> searchOracleReports(String datasourceKey, String searchText) throws DataSourceConnectionFailedException {

		logger.debug("Datasource Key=>{}, Search Text=>{}", datasourceKey, searchText);

		// A new template wraps the data source for each call; connection handling is left to
		// JdbcTemplate.
		JdbcTemplate jdbcTemplate = new JdbcTemplate(this.userDataSourceManager.getDataSource(datasourceKey));

		// Null or blank text matches everything; other text becomes a prefix pattern, so "AP" is
		// sent as "AP%".
		if (StringUtils.isBlank(searchText)) {
			searchText = "%";
		} else {
			searchText = searchText + "%";
		}

		// Rows become DTOs by matching column names to bean property names; unmatched columns are
		// ignored.
		List<ImportOracleReportDTO> reports = jdbcTemplate.query(this.searchSql, new Object[] {searchText}, 
							new BeanPropertyRowMapper(ImportOracleReportDTO.class));

		return reports;
	}
	
	
	/**
	 * Imports the list of oracle reports
	 * @param importReports
	 * @throws DataSourceConnectionFailedException 
	 * @throws OrbitMetadataException
	 */
	@Transactional
	public void importOracleReports(AuthorityDetail authorityDetail, List<ImportOracleReportDTO> importReports
			) throws DataSourceConnectionFailedException, OrbitMetadataException {
		
		// The data source comes from the authority, so every report in the batch is read from the
		// same source through one shared template.
		String dataSourceKey = authorityDetail.getDataSource().getObjectKey();

		JdbcTemplate jdbcTemplate = new JdbcTemplate(this.userDataSourceManager.getDataSource(dataSourceKey));

		// Reports are imported one at a time; an exception stops the loop and reaches the caller.
		for (ImportOracleReportDTO importOracleReportDTO : importReports) {
			
			importOracleReport(authorityDetail, dataSourceKey, jdbcTemplate, importOracleReportDTO);
		}
	}

	@Transactional
	private void importOracleReport(AuthorityDetail authorityDetail, String dataSourceKey,
			JdbcTemplate jdbcTemplate, ImportOracleReportDTO importOracleReportDTO) throws DataSourceConnectionFailedException, OrbitMetadataException {
		// Spaces become underscores and the text is upper-cased, so folder "Payables Reports" gets
		// key "EBS_PAYABLES_REPORTS"; equal names share one folder.
		String folderKey = "EBS_" + importOracleReportDTO.getFolderName().replaceAll(" ", "_").toUpperCase();
		
		MetaObject folderMetaObject = this.metaObejctRepository.findByObjectKey(folderKey);
		Folder folder = null;
		
		// An existing folder is reused and only its name and description are refreshed.
		if (folderMetaObject == null) {
			folder = new Folder();
			folder.setObjectKey(folderKey);
		} else {
			folder = (Folder) folderMetaObject;
			logger.debug("Creating new foder=>{}", importOracleReportDTO.getFolderName());
		}
		
		folder.setDefaultLocaleName(importOracleReportDTO.getFolderName());
		folder.setDefaultLocaleDescription(importOracleReportDTO.getFolderDesc());

		// The folder is saved first so a new report can take the persisted folder as its parent.
		folder = this.metaObejctRepository.save(folder);
		
		// Reports are matched by program short name used as object key; a found report keeps its
		// existing parent.
		MetaObject metaObject = this.metaObejctRepository.findByObjectKey(importOracleReportDTO.getReportShortName());
		
		Report report = null;

		if (metaObject == null) {
			report = new Report();
			report.setReportType("CUSTOM");
			report.setObjectKey(importOracleReportDTO.getReportShortName());
			report.setParent(folder);
			logger.debug("Creating new report=>{}", importOracleReportDTO.getReportName());
		} else {
			report = (Report) metaObject;
			// Old grants are cleared and saved before the rebuild below, so roles no longer
			// returned by the security query lose access.
			report.setMetaObjectSecurity(new HashSet<MetaObjectSecurity>());
			report = this.metaObejctRepository.save(report);
		}

		logger.debug("Report object key=>{}", importOracleReportDTO.getReportShortName());

		report.setDefaultLocaleName(importOracleReportDTO.getReportName());
		report.setDefaultLocaleDescription(importOracleReportDTO.getDescription());
		// submitOracleProgram reads APPL_SHORT_NAME, PROGRAM_SHORT_NAME and JOB_OUTPUT_TYPE back
		// from these properties when the program is run.
		report.setProperty("APPL_SHORT_NAME", importOracleReportDTO.getApplicationName());
		report.setProperty("PROGRAM_SHORT_NAME", importOracleReportDTO.getReportShortName());
		report.setProperty("JOB_CLASS", "com.mivirel.reporting.job.OracleConcurrentProgramJob");
		report.setProperty("JOB_OUTPUT_TYPE", importOracleReportDTO.getOutputType());
		//default the job schedule type to be custom job
		report.setProperty("SCHEDULE_XTYPE", "custom-job");
		report.setProperty("AUTH_KEY", authorityDetail.getAuthKey());
		report.setProperty("ORACLE_CONC_PROGRAM", Boolean.TRUE);

		// Writes JOB_PARAMS onto the report; the order of that list fixes the argument positions
		// used at submit time.
		populateParameters(report, dataSourceKey, importOracleReportDTO.getReportShortName(), jdbcTemplate);

		List<Map<String, Object>> rows = jdbcTemplate.queryForList(securitySql, new Object[] { importOracleReportDTO.getReportShortName() });
		
		// A set collapses duplicate role keys returned by several rows.
		Set<String> authRoleKeys = new HashSet<String>();
		
		for (Map row : rows) {
			
			String authRoleKey = (String) row.get("auth_role_key");
			
			authRoleKeys.add(authRoleKey);
		}

		Set<MetaObjectSecurity> metaObjectSecurity = new HashSet<MetaObjectSecurity>();
		
		//map the auth roles to local roles
		if (CollectionUtils.isNotEmpty(authRoleKeys)) {
			
			// Only roles of this authority whose auth key is in the set are found; keys with no
			// local role are skipped.
			List<Role> roles = this.roleRepository.findByAuthRoleKeyInAndAuthority(authRoleKeys, authorityDetail);
			
			for (Role role : roles) {
			
				MetaObjectSecurity mo = new MetaObjectSecurity();
				
				// Every mapped role receives the same access value.
				mo.setAccess(9);
				mo.setRole(role);
				mo.setMetaObject(report);
				
				metaObjectSecurity.add(mo);
				logger.debug("Adding security to role=>{}", role.getName());
			}
		}
		
		
		// The new set replaces the old one; with no matching roles the report ends with no
		// security entries.
		report.setMetaObjectSecurity(metaObjectSecurity);
		try{
			this.metaObejctRepository.save(report);
		}catch(ConstraintViolationException e){
			
			logger.error("exception", e);
			
			// Each violation is logged on its own line before the exception is rethrown unchanged.
			e.getConstraintViolations().forEach(err->
				logger.error(err.toString())
			);
			throw e;
		}
		
	}


	private void populateParameters(Report report, String dataSourceKey, String reportShortName, JdbcTemplate jdbcTemplate) throws DataSourceConnectionFailedException, OrbitMetadataException {

		logger.debug("Populating parameters and conditions for the shortName=>{}", reportShortName);

		// One ClientParameter is built per row, in the order the query returns them.
		List<OracleReportParameter> reportParameters = jdbcTemplate.query(parametersSql, new Object[] { reportShortName }, 
																new BeanPropertyRowMapper(OracleReportParameter.class));

		ArrayList<ClientParameter> params = new ArrayList<ClientParameter>();

		//set up the parameters
		for (OracleReportParameter param : reportParameters) {
			
			logger.debug("Adding parameter=>{}", param.getDisplayLabel());
			
			ClientParameter rp = new ClientParameter();
			rp.setLabel(param.getDisplayLabel());
			// Spaces become underscores and the text is lower-cased, so "Invoice Date" becomes
			// "invoice_date"; this name is the key looked up in paramValues at submit time.
			String paramName = param.getColumnName().replaceAll(" ", "_").toLowerCase();
			logger.debug("paramName=>{}", paramName);
			rp.setName(paramName);
			
			DataType dataType = DataType.STRING;
			
			//determine the component type
			if (param.getListOfValuesId() != null) {
				rp.setComponentType("single-selection-prompt");
			} else {
				rp.setComponentType("text-criteria");
			}
			
			// The date check is a case-sensitive substring test, so "Standard Date" gives DATE,
			// while only "Number" in any case gives INTEGER; every other type stays STRING.
			if (param.getDataType() != null && param.getDataType().indexOf("Date") != -1) {
				dataType = DataType.DATE;
				rp.setComponentType("date-simple");
			} else if ("Number".equalsIgnoreCase(param.getDataType())) {
				dataType = DataType.INTEGER;
				rp.setComponentType("number-simple");
			}
			
			rp.setType(dataType);
			
			// Only an exact "Y" makes the parameter required.
			rp.setRequired("Y".equals(param.getRequiredFlag()));
			params.add(rp);

			//set up query model for the list of values types
			if (param.getListOfValuesId() != null && StringUtils.isNotBlank(param.getLovQuery())) {
				
				logger.debug("List of values query=>{}", param.getLovQuery());
				
				ClientQueryModel qm = populateListOfValues(param, dataSourceKey);
				
				rp.setQueryModel(qm);
				
			} 
			
		}
		
		// The whole list replaces any earlier JOB_PARAMS, including an empty list when the program
		// has no parameters.
		report.setProperty("JOB_PARAMS", params);
		
	}

	private ClientQueryModel populateListOfValues(OracleReportParameter param, String dataSourceKey) {
		
		ClientQueryModel qm = null;
		
		try {
		
			// The data source key must name a SqlDataSource meta object, otherwise the cast fails;
			// the schema name is taken from its user name.
			SqlDataSource sqlDataSource = (SqlDataSource) this.metaObejctRepository.findByObjectKey(dataSourceKey);
			// The injected AutoModeler is configured through setters before each generateDomain
			// call, so these settings are applied afresh for every value set.
			this.autoModeler.setDataSource(sqlDataSource);
			
			autoModeler.setLocale("en");
			autoModeler.setModelName("ORACLE EBS CONCURRENT PROGRAMS DOMAIN");
			autoModeler.setModelDesc("Contains all the imported oracel ebs concurrent programs");
			// Every value set is generated under the same model key, while its own tables and
			// category get keys suffixed by the value-set name.
			autoModeler.setModelKey("ORACLE_EBS_CONC_PROG_DOMAIN");
			autoModeler.setBusinessObjectName("Oracle EBS Value Sets");
			autoModeler.setDomainType(DomainType.BUSINESSOBJECT);
			
			SqlObject sqlObject = new SqlObject();
			sqlObject.setObjectName(param.getLovName());
			sqlObject.setSchemaName(sqlDataSource.getUsername());
			sqlObject.setSqlQuery(param.getLovQuery());
			sqlObject.setUploadFileName(param.getLovName());
			sqlObject.setUploadFileDesc(param.getLovDesc());
			// For value set "XX_VENDORS" these give "ORACLE_EBS_PT_XX_VENDORS",
			// "ORACLE_EBS_LT_XX_VENDORS" and "ORACLE_EBS_CAT_XX_VENDORS"; the category key is used
			// to look the category up below.
			sqlObject.setPhysicalTableKey("ORACLE_EBS_PT_" + param.getLovName());
			sqlObject.setLogicalTableKey("ORACLE_EBS_LT_" + param.getLovName());
			sqlObject.setCategoryKey("ORACLE_EBS_CAT_" + param.getLovName());
			
			List<SqlObject> sqlObjs = new ArrayList<SqlObject>();
			sqlObjs.add(sqlObject);
			
			autoModeler.setSqlObjects(sqlObjs);

			// The domain is built from the single SqlObject and saved so its id can be stored in
			// the query model.
			Domain domain = autoModeler.generateDomain();
			domain = this.metaObejctRepository.save(domain);
			
			qm = new ClientQueryModel();
			
			QuerySettings querySettings = new QuerySettings();
			querySettings.setMaxRows(1000);
			querySettings.setDisableDistinct(true);
			qm.setQuerySettings(querySettings);
			qm.setDomainId(domain.getId());
			
			// The category's parent is used as the business object for the query.
			Category category = (Category) this.metaObejctRepository.findByObjectKey("ORACLE_EBS_CAT_" + param.getLovName());
			qm.setBusinessObjectId(category.getParent().getId());
			
			LogicalColumn idColumn = null;
			LogicalColumn displayColumn = null;
			
			// Column names are compared case-insensitively; the display field is tested first, so
			// when both fields name the same column it becomes the display column only.
			for (LogicalColumn logicalColumn : category.getLogicalColumns()) {
				
				logger.debug("logical column Name=>{}", logicalColumn.getDefaultLocaleName());

				if (logicalColumn.getDefaultLocaleName().equalsIgnoreCase(param.getDisplayField())) {
					logger.debug("logical column=>{}, displayField=>{}", logicalColumn.getDefaultLocaleName(), param.getDisplayField());					
					displayColumn = logicalColumn;
					continue;
				}

				if (logicalColumn.getDefaultLocaleName().equalsIgnoreCase(param.getIdField())) {
					logger.debug("logical column=>{}, IdField=>{}", logicalColumn.getDefaultLocaleName(), param.getIdField());										
					idColumn = logicalColumn;
					continue;
				}
			}
			
			ClientSelection clientSelection = null;
			
			// The id selection is added before the display selection; if neither field matches a
			// column, the model has no selections.
			if (idColumn != null) {
				
				clientSelection = new ClientSelection ();
				clientSelection.setName(idColumn.getDefaultLocaleName());
				
				clientSelection.setCategoryId(category.getId());
				clientSelection.setLogicalColumnId(idColumn.getId());
				clientSelection.setProperties(idColumn.getProperties());
				
				qm.getSelections().add(clientSelection);
				
			} 
			
			if (displayColumn != null) {
				
				clientSelection = new ClientSelection ();
				clientSelection.setName(displayColumn.getDefaultLocaleName());
				
				clientSelection.setCategoryId(category.getId());
				clientSelection.setLogicalColumnId(displayColumn.getId());
				clientSelection.setProperties(displayColumn.getProperties());
				
				qm.getSelections().add(clientSelection);
				
			}
		
		}catch(OrbitMetadataException e) {
			qm = null;
			logger.error("Failed to create list of values with the query=>{}", param.getLovQuery(), e);
		}
		
		return qm;
		
		
	}	/**
	 * calls oracle's internal submit request PL/SQL block
	 * @param dataSourceKey 
	 * @param report 
	 * @param paramValues
	 * @param reportExtraParams
	 * 
	 * @return
	 * @throws DataSourceConnectionFailedException 
	 */
	public Long submitOracleProgram(String dataSourceKey, Report report, Map<String, Object> paramValues, Map<String, Object> reportExtraParams) throws DataSourceConnectionFailedException {

		Long requestId = null;
		
		
		// ORACLE_RESP_ID must be present; a null or empty map fails before any lookup.
		if (reportExtraParams == null || reportExtraParams.size() == 0) {
			logger.debug("Need to supply extra parameters for oracle erp secured query");
			throw new RuntimeException("Need to supply extra parameters to run oracle concurrent program");
 		
		}
		
		if (!reportExtraParams.containsKey("ORACLE_RESP_ID")) {
			logger.debug("Missing  ORACLE_RESP_ID parameter to execute oracle erp secured query");
			throw new RuntimeException("Missing  ORACLE_RESP_ID parameter to run oracle concurrent program");
 		
		}
		
		HashMap<String, Object> additionalInfo = null;

		
		// A missing auth user id is bound as SQL NULL below rather than failing.
		Long authUserId = SecurityUtils.loggedInUser().getAuthUserId();
		SqlDataSource sqlDataSource = sqlDataSourceRepository.findByObjectKey(dataSourceKey);
		// The user name comes from the authority mapping for this data source and falls back to
		// the login.
		String userName = populateAuthorityUserName(sqlDataSource.getId(), SecurityUtils.loggedInUser().getLogin());
		
		try{
			
			// ORACLE_RESP_ID holds a local role id, parsed from its string form; that role's
			// additional info supplies the responsibility, application and security group ids.
			Role role = this.roleRepository.getOne(new Long(reportExtraParams.get("ORACLE_RESP_ID").toString()));
			additionalInfo = (HashMap<String, Object>)  role.getAdditionalInfo();
			logger.debug("Oracle Erp secured query parameters");
			logger.debug("-----------------------------------");
			logger.debug("USER_ID=>{}", authUserId);
			logger.debug("USER_NAME=>{}", userName);
			logger.debug("RESPONSIBILITY_ID=>{}", additionalInfo.get("RESPONSIBILITY_ID"));
			logger.debug("APPLICATION_ID=>{}", additionalInfo.get("APPLICATION_ID"));
			logger.debug("SECURITY_GROUP_ID=>{}", additionalInfo.get("SECURITY_GROUP_ID"));
			
		}catch(Exception ee){
			logger.error("Exception while getting extra params=>{}", ee);
		}

		if (additionalInfo == null) {
			throw new RuntimeException("Missing  ORACLE_RESP_ID parameter to run oracle concurrent program");
		}

		String paramsString = "";
		
		// Placeholders 1 to 11 are taken by fixed arguments, so program arguments start at 12; two
		// parameters give ",\r\n argument1 => :12,\r\n argument2 => :13".
		int i=1;
		List<ClientParameter> parameters = (List<ClientParameter>) report.getProperty("JOB_PARAMS");
		for (ClientParameter clientParameter : parameters) {
			paramsString = paramsString + ",\r\n argument" + i + " => :" + (i+11);
			i++;
		}
		
		String s = submitPlSqlBlock
				.replace("REPLACE_ARGS", paramsString);

		logger.debug("Concurrent program calling PL/SQL block=>{}", s);

		CallableStatement cstmt = null;
		Connection conn = null;

		String applicationName = (String) report.getProperty("APPL_SHORT_NAME");
		String programShortName = report.getObjectKey();

		// PROGRAM_SHORT_NAME takes precedence over the object key; for imported reports both hold
		// the same value.
		if (report.getProperty("PROGRAM_SHORT_NAME") != null) {
			programShortName = (String) report.getProperty("PROGRAM_SHORT_NAME");
		}
		
		String outputType = (String) report.getProperty("JOB_OUTPUT_TYPE");

		
		logger.debug("applicationName=>{}, programShortName=>{}", applicationName, programShortName);
		
		try {
			conn = this.userDataSourceManager.getPooledConnection(dataSourceKey);

			cstmt = conn.prepareCall(s);

			if (authUserId != null) {
				cstmt.setLong(1, authUserId);
			} else {
				cstmt.setNull(1, java.sql.Types.BIGINT);
			}
			
			cstmt.setString(2, userName);
			// These casts require Long values in the role's additional info; other numeric types
			// raise ClassCastException.
			cstmt.setLong(3, (Long) additionalInfo.get("RESPONSIBILITY_ID"));
			cstmt.setLong(4, (Long) additionalInfo.get("APPLICATION_ID"));
			cstmt.setLong(5, (Long) additionalInfo.get("SECURITY_GROUP_ID"));
			cstmt.setString(6, programShortName);
			cstmt.setString(7, outputType);
			// The request id comes back through out parameter 8 after execution.
			cstmt.registerOutParameter(8, java.sql.Types.INTEGER);
			cstmt.setString(9, applicationName);
			cstmt.setString(10, programShortName);
			cstmt.setString(11, report.getDefaultLocaleName());

			i = 12;

			// Values are bound in JOB_PARAMS order and looked up by parameter name, matching the
			// argument numbering built above.
			for (ClientParameter clientParameter : parameters) {
				logger.debug("{} => {}", i, paramValues.get(clientParameter.getName()));
				cstmt.setObject(i, paramValues.get(clientParameter.getName()));
				i++;
			}

			cstmt.execute();
			
			// JDBC getLong returns 0 when the out value is SQL NULL.
			requestId = cstmt.getLong(8);
			
			logger.debug("requestId=>{}", requestId);
			

		} catch (SQLException e1) {
			logger.error("Error when submitting program=>{}", e1);
			// SQL errors become unchecked exceptions; the statement and connection are still
			// closed in the finally block.
			throw new RuntimeException("Error when submitting program ", e1);
		} finally {
			DbUtils.closeQuietly(cstmt);
			DbUtils.closeQuietly(conn);
		}


		return requestId;
	}
	
	/**
	 * gets the file content of the request output
	 * 
	 * @param requestId
	 * @param fileType
	 * @param dataSourceKey
	 * @return
	 * @throws DataSourceConnectionFailedException 
	 */
	public InputStream getRequestFile(long requestId, int fileType, String dataSourceKey) throws DataSourceConnectionFailedException {
		
		InputStream input = null;
		
		logger.debug("requestId=>{}, fileType=>{}", requestId, fileType);
		logger.debug("reqestType=>{}", fileType);
		
		CallableStatement cstmt = null;
		Connection conn = null;

		String fileUrl = null;
		
		try {
			conn = this.userDataSourceManager.getPooledConnection(dataSourceKey);
			
			// The block returns the output URL for a request and file type.
			cstmt = conn.prepareCall(this.requestFilePlSqlBlock);

			cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
			cstmt.setLong(2, fileType);
			cstmt.setLong(3, requestId);
		
			cstmt.execute();
			
			fileUrl = cstmt.getString(1);
			logger.debug("fileUrl=>{}", fileUrl);

		} catch (SQLException e1) {
			// A SQL failure is only logged; fileUrl stays null and the method then returns null.
			logger.error("Error when getting file url=>{}", e1);
		} finally {
			DbUtils.closeQuietly(cstmt);
			DbUtils.closeQuietly(conn);
		}

		// A null or blank URL also yields null, so callers must check the result.
		if (fileUrl != null && fileUrl.trim().length() > 0) {
			
			try {
				URL url;

				url = new URL(fileUrl);
				
				URLConnection urlConnection;
				
				urlConnection = url.openConnection();

				// The caller owns the returned stream and must close it.
				input = urlConnection.getInputStream();

				logger.debug("stream opened successfully.");

			} catch (MalformedURLException e) {
				logger.error("MalformedURLException when opening stream=>" + e.toString());
			} catch (IOException e) {
				logger.error("IOException when opening stream=>" + e.toString());
			}

		}
		
		logger.debug("returning file stream.");
		
		return input;
		
	}
	
	/**
	 * thin wrapper around the fnd_concurrent.cancel_request execution
	 * @param requestId
	 * @param dataSourceKey
	 * @return
	 */
	public String cancelRequest(long requestId, String dataSourceKey) {

		CallableStatement cstmt = null;
		Connection conn = null;
		String message = "";
		
		logger.debug("cancelling request requestId=>{}", requestId);
		
		try {
			
			// The boolean result is turned into 'T' or 'F' inside the block because a PL/SQL
			// BOOLEAN cannot be returned through JDBC.
			String s = "declare b boolean; retval varchar2(1); begin "
					   			 + "b := fnd_concurrent.cancel_request(?,?);  if ( b ) then "
					   			 + " retval := 'T'; else retval := 'F';  end if; " 
					   			 + "? := retval; "
					   			 + "end; ";
			
			conn = this.userDataSourceManager.getPooledConnection(dataSourceKey);
			cstmt = conn.prepareCall(s);
			
			//JOB_REQUEST_ID
			cstmt.setLong(1, requestId);
			//OUT_CANCEL_MESSAGE
			cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
			//OUT_CANCEL_FLAG
			cstmt.registerOutParameter(3, java.sql.Types.VARCHAR);
			
			cstmt.execute();
			
			String s1 = "Request is being terminated. Request Id : " + requestId;
			
			// The message is kept only when cancellation returns false; a successful cancel
			// returns an empty string.
			if ("F".equals(cstmt.getString(3))) {
				message = cstmt.getString(2);
			}
			
			logger.debug("Oracle request cancel message=>{}", message);
			
		} catch (Exception e) {
			// Any failure is logged and the message so far, normally empty, is returned.
			logger.error("Erro when cancelling request. Error=>{}", e);
			return message;
		} finally {
			DbUtils.closeQuietly(cstmt);
			DbUtils.closeQuietly(conn);
		}
		
		return message;
	}

	protected String populateAuthorityUserName(Long sqlDataSourceId, String userLogin) {
		String userName = userLogin;
		// Only a positive data source id triggers the lookup, which uses the current login from
		// SecurityUtils.
		if (sqlDataSourceId != null && sqlDataSourceId > 0){
			logger.debug("Recieved datasource id {}", sqlDataSourceId);
			userName = authorityHelper.getAuthorizationUsernameFromADUsernamePoolByDatasource(SecurityUtils.getCurrentLogin(), null, sqlDataSourceId);
		}
		
		// A null or blank mapped name falls back to the supplied login.
		if (StringUtils.isBlank(userName)){
			userName = userLogin;
		}
		return userName;
	}
}
