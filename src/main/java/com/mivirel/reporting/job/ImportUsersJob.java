/*
 * Quartz job that reads an uploaded spreadsheet and creates users, roles and groups, then links
 * them, with one named sheet per step. executeJob takes the process id and parameters from the
 * merged job data map and marks the process running. It resolves the tenant, lists the workbook's
 * sheet names, then runs the importers for the sheets present in a fixed order: users, roles,
 * groups, user-group, group-role, user-role. Each importer reopens the file through loadExcelData,
 * which returns string rows without the first stored row. Load failures are kept in the shared
 * error field, and a non-blank error fails the job at the end. The user importer can schedule a
 * SendEmailJob per created user, using the context, tenant and process id that executeJob saved in
 * fields.
 */
package com.mivirel.reporting.job;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.SamlAuthDefinition;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.metadata.util.DataTypeDetector;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.GroupRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.UserExceededException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quartz will not run two executions of this job detail at once, which matters because each run
 * keeps its state (context, tenant, process id, error) in instance fields rather than locals.
 */
@DisallowConcurrentExecution
@Component
public class ImportUsersJob extends OrbitInterruptableQuartzJob {

	private final Logger logger = LoggerFactory.getLogger(ImportUsersJob.class);

	@Autowired
	private RoleRepository roleRepository;
	
	@Autowired
	private UserRepository userRepository;

	@Autowired
	private UserService userService;

	@Autowired
	private GroupRepository groupRepository;
	
	@Autowired
	private ProcessService processService;

	@Autowired
	private SecurityService securityService;
	
	@Autowired
	private TenantRepository tenantRepository;
	
	/**
	 * Set by loadExcelData or getSheetNames to the last failure message; executeJob throws a
	 * JobExecutionException at the end when it is non-blank, after every importer has had its
	 * turn.
	 */
	String error = null;

	/**
	 * Kept so sendUserActivationEmail can schedule the email job through scheduleJob with the
	 * running job's context.
	 */
	JobExecutionContext context = null;
	/**
	 * Tenant of the triggering process; its id becomes the tenant id of each activation email
	 * process.
	 */
	Tenant jobTenant;
	
	/**
	 * Id of this import process, used as the parent when email processes are created.
	 */
	Long processId;

	@Autowired
	private AuthorityRepository authorityRepository;

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {

		this.context = context;
		JobDataMap dataMap = context.getMergedJobDataMap();

		processId = dataMap.getLongValue("processId");
		logger.info("Started importing users. Job key=>{}, processId=>{}", context.getJobDetail().getKey(), processId);
		// Change process status to Running
		processService.setToRunningState(processId);
		logger.info("Job status is changed to RUNNING state");
		
		// The process object carries the tenant id and the jobParams map that holds the file
		// location and notification flag.
		OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
		jobTenant = tenantRepository.getOne(orbitProcess.getTenantId());
		logger.debug(jobTenant.getShortName());
		
		Map<String, Object> jobParams = orbitProcess.getJobParams();
		String logFilePath = processService.setLogFilePath(processId);
		logger.info("Log file path is updated to =>{}", logFilePath);
		
		// Nested map with userJobFilePath and serverPath; when it is missing the method returns
		// before any import or the final error check.
		Map<String, Object> userImportJobParams = (Map<String, Object>) jobParams.get("importUserJobParams");
	    Boolean sendNotification = (Boolean) jobParams.get("sendNotification");
	    // Activation emails are sent unless the caller explicitly passes false.
	    if(sendNotification==null) {
	    	sendNotification=true;
	    }
	    
		
		String filePath = null;
		String serverPath = null;
		if (userImportJobParams != null) {
			filePath = (String) userImportJobParams.get("userJobFilePath");
			serverPath = (String) userImportJobParams.get("serverPath");
		} else {
			return;
		}

		// If the file cannot be opened the list is empty and error is set, so no importer runs and
		// the final check fails the job.
		List<String> sheets = getSheetNames(filePath);

		// Order matters: users and groups have to exist before the mapping sheets can find them,
		// and roles before the group-role and user-role mappings.
		if (sheets.contains("users")) {
			logger.info("Started importing users");
			try {
				importUsers(filePath,serverPath,sendNotification);
			} catch (UserExceededException e) {
				// A license limit breach aborts the whole run here, so the role, group and mapping
				// sheets are not processed.
				throw new JobExecutionException(e);
			}
		}

		if (sheets.contains("roles")) {
		logger.info("Started importing roles");
		importRoles(filePath);
		}

		if (sheets.contains("groups")) {
		logger.info("Started importing groups");
		importGroups(filePath);
		}
		if (sheets.contains("user-group_mapping")) {
			logger.info("Started maping users to groups");
			importGroupUserMapping(filePath);
		}

		if (sheets.contains("group-role_mapping")) {
			logger.info("Started maping groups to Roles");
			importGroupRoleMapping(filePath);
		}
		
		if (sheets.contains("user-role_mapping")) {
			logger.info("Started maping users to roles");
			importUserRoleMapping(filePath);
		}
		// Collects failures from every loadExcelData call, so one unreadable sheet fails the job
		// even when other sheets were imported.
		if(StringUtils.isNotBlank(error)){
			logger.error("Error occured while importing users : {}",error);
			throw new JobExecutionException(error);
        }
	}

	/**
	 * Import User role mappings
	 */
	public void importUserRoleMapping(String filePath) {
		// Each row is expected as login then role name; rows with any other cell count are
		// skipped.
		List<List<String>> contentAsList = loadExcelData(filePath, "user-role_mapping");
		for (List<String> list : contentAsList) {
			if (list.size() != 2)
				continue;
			User user = null;
			Role role = null;
			try {
				// The user is looked up in the tenant from the current security context, not in
				// jobTenant.
				user = userService.findUserByLoginAndTenant(list.get(0).trim(),
						SecurityUtils.getUserTenant().getShortName());
				role = roleRepository.findByName(list.get(1).trim());
			} catch (Exception e) {
				logger.error("exception occured", e);
			}
			if (user == null || role == null) {
				logger.error("Role or User is null while mapping Role " + list.get(1) + " to User " + list.get(0));
				continue;
			}
			// Saving only when the role is missing keeps re-imports of the same sheet from adding
			// duplicate links.
			if (!user.getRoles().contains(role)) {
				logger.info("Mapping User " + user.getLogin() + " to role " + role.getName());
				user.getRoles().add(role);
				userRepository.save(user);
			} else {
				logger.debug("Mapping already exists for User " + user.getLogin() + " to role " + role.getName());
			}
		}
	}

	
	/**
	 * Imports group role mappings
	 */
	public void importGroupRoleMapping(String filePath) {
		// Each row is expected as group name then role name.
		List<List<String>> contentAsList = loadExcelData(filePath, "group-role_mapping");
		for (List<String> list : contentAsList) {
			if (list.size() != 2)
				continue;
			Group group = null;
			Role role = null;
			try {
				group = groupRepository.findByName(list.get(0).trim());
				role = roleRepository.findByName(list.get(1).trim());
			} catch (Exception e) {
				logger.info("exception occured", e);
			}
			if (group == null || role == null) {
				logger.error("Role or Group is null while mapping Role " + list.get(1) + " to group " + list.get(0));
				continue;
			}
			// The role is added to the group's own role set and the group is saved, so repeats of
			// an existing pair change nothing.
			if (!group.getRoles().contains(role)) {
				logger.info("Mapping Group " + group.getName() + " to role " + role.getName());
				group.getRoles().add(role);
				groupRepository.save(group);
			} else {
				logger.debug("Mapping already exists for Group " + group.getName() + " to role " + role.getName());
			}
		}
	}

	/**
	 * Imports group user mapping
	 */
	public void importGroupUserMapping(String filePath) {
		// Column order here is group name then user login, the reverse of the user-role sheet's
		// user-first layout.
		List<List<String>> contentAsList = loadExcelData(filePath, "user-group_mapping");
		for (List<String> list : contentAsList) {
			if (list.size() != 2)
				continue;
			Group group = null;
			User user = null;

			try {
				group = groupRepository.findByName(list.get(0).trim());
				user = userService.findUserByLoginAndTenant(list.get(1).trim(),
						SecurityUtils.getUserTenant().getShortName());
			} catch (Exception e) {
				logger.info("exception occured", e);
			}
			if (group == null || user == null) {
				logger.error("User or Group is null while mapping user " + list.get(1) + " to group " + list.get(0));
				continue;
			}
			// The link is stored on the user side and saved through userRepository; an existing
			// link only produces a debug log.
			if (!user.getGroups().contains(group)) {
				logger.info("Mapping Group " + group.getName() + " to user " + user.getLogin());
				user.getGroups().add(group);
				userRepository.save(user);
			} else {
				logger.debug("Mapping already exists for Group " + group.getName() + " to user " + user.getLogin());
			}
		}
	}

	
	
	/**
	 * Imports roles
	 */
	public void importRoles(String filePath) {

		// Rows are name then description; exactly two cells are required.
		List<List<String>> contentAsList = loadExcelData(filePath, "roles");

		for (List<String> list : contentAsList) {
			if (list.size() != 2)
				continue;

			Role role = null;

			try {
				// An existing role with the same name is left as is, so a changed description in
				// the sheet is not applied.
				role = roleRepository.findByName(list.get(0).trim());
				if (role == null) {
					Role newRole = new Role();
					newRole.setName(list.get(0).trim());
					newRole.setDescription(list.get(1).trim());
					logger.info("Importing Role {}", newRole.getName());
					securityService.saveRole(newRole);
				}
			} catch (Exception e) {
				logger.info("multiple roles found", e);
			}
		}
	}

	
	/**
	 * Imports groups
	 */
	public void importGroups(String filePath) {

		// Same rules as importRoles: two cells, name then description, existing groups untouched.
		List<List<String>> contentAsList = loadExcelData(filePath, "groups");

		for (List<String> list : contentAsList) {
			if (list.size() != 2)
				continue;

			Group group = null;

			try {
				group = groupRepository.findByName(list.get(0).trim());
				if (group == null) {
					Group newgroup = new Group();
					newgroup.setName(list.get(0).trim());
					newgroup.setDescription(list.get(1).trim());
					logger.info("Importing Group {}", newgroup.getName());
					securityService.saveGroup(newgroup);
				}
			} catch (Exception e) {
				logger.info("multiple groups found", e);
			}
		}
	}

	
	
	/**
	 * Rows hold login, first name, last name and email, optionally followed by an authority key
	 * and a numeric auth user id.
	 */
	public void importUsers(String filePath,String serverPath,Boolean sendNotification) throws UserExceededException {
		List<List<String>> contentAsList = loadExcelData(filePath, "users");
		// The limit applies only to a non-full license whose three counts are all set; total is
		// userCount + devUserCnt + superUserCnt.
		Long licTotalUsers = null;
		LicenseObject license = SecurityUtils.getLicense();
		int userCount = 0;
		if (license != null && !license.getFullLicense()) {
			if (license.getUserCount() != null && license.getDevUserCnt() != null
					&& license.getSuperUserCnt() != null) {
				licTotalUsers = license.getUserCount() + license.getDevUserCnt() + license.getSuperUserCnt();
				userCount = userRepository.getActiveUserCount();
			}
		}
		// Every loaded row counts, even ones later skipped. Example: counts 10 + 2 + 1 = 13, 8
		// active users and 5 rows give 13, which meets the limit and throws.
		int countAfterImport = userCount + contentAsList.size();
		if (licTotalUsers != null && licTotalUsers > 0 && countAfterImport >= licTotalUsers) {
			logger.debug("No of users exceeded.");
			throw new UserExceededException("Number of users exceeded, please contact suppoer for updated license.");
		} 
		for (List<String> list : contentAsList) {
			// Rows with fewer than 4 or more than 6 cells are skipped without a log.
			if (list.size() < 4 || list.size() > 6)
				continue;
			User newUser = new User();
			newUser.setLogin(list.get(0).trim());
			newUser.setFirstName(list.get(1).trim());
			newUser.setLastName(list.get(2).trim());
			newUser.setEmail(list.get(3).trim());
			
			if(list.size()>4) {
				// AuthUsersKey Can be null
				String authKey = list.get(4).trim();
				// A key that matches no authority leaves the user without one and the import
				// continues.
				if(authKey!=null && !authKey.isEmpty()) {
					Authority auth = authorityRepository.findByAuthKey(authKey);
					if(auth!=null) {
						newUser.setAuthority(auth);
					}
				}
			}
			
			if(list.size()>5) {
				// Mapping AuthUsersId
				String authUserId = list.get(5).trim();
				if(authUserId!=null &&!authUserId.isEmpty()) {
					try {
						// A non-numeric id is logged and the user is still imported without it.
						long authUserIdLong = Long.parseLong(authUserId);
						newUser.setAuthUserId(authUserIdLong);
					} catch (NumberFormatException e) {
						logger.error("Error parsing authuserid {}",authUserId);
					}
				}
			}
			logger.info("Importing user {}", newUser.getLogin());
			try {
				
				// A user that fails validation is not saved; only the validation log shows why.
				if (validateUser(newUser)) {
					// The saved user is marked activated and saved a second time; the activation
					// email then depends only on sendNotification.
					User createdUser = userService.saveUser(newUser);
					createdUser.setActivated(true);
					userRepository.save(createdUser);
					if (createdUser.getActivated() && Boolean.TRUE.equals(sendNotification)) {
						sendUserActivationEmail(createdUser, serverPath);
					}
				}
			} catch (NameAlreadyExistException e) {
				logger.info("A user already exists with this login" + newUser.getLogin(), e);
			} catch (Exception e) {
				logger.info("Exception occured" + newUser.getLogin(), e);
			}
		}

	}
	
	
	/**
	 * Builds template tokens and queues a SendEmailJob as a child process of this import,
	 * recording its trigger key and data map on that process.
	 */
	private void sendUserActivationEmail(User user, String serverPath) {

		// The link is serverPath followed by the registration-confirm path and the user's
		// activation key as the activationKey query value.
		String url = serverPath + "/web/public/account/registration-confirm?activationKey="
				+ user.getActivationKey();
		logger.info("User activation url=> {}", url);
		Map<String, String> tokens = new HashMap<String, String>();
		tokens.put("title", "User Activation");
		tokens.put("name", user.getFirstName());
		tokens.put("url", url);
		tokens.put("serverPath", serverPath);
		tokens.put("tenantName", user.getTenant().getName());
		tokens.put("tenantEmail", user.getTenant().getAdminEmail());

		try {
			JobDataMap dataMap = new JobDataMap();
			dataMap.put("tokens", tokens);
			dataMap.put("emailTemplate", "email_templates/user_activation.html");
			dataMap.put("toEmail", user.getEmail());

			Authority authority = user.getAuthority();
			// Users whose authority uses a SAML definition get the SAML template, and the url
			// token is replaced by the bare serverPath.
			if (authority != null && authority.getAuthentication() != null
					&& authority.getAuthentication().getAuthorityDefinition() instanceof SamlAuthDefinition) {
				logger.info("SAML authority user is triggered for user activation. Username is : [{}]", user.getLogin());
				tokens.put("url", serverPath);
				dataMap.put("emailTemplate", "email_templates/saml_user_activation.html");
			}

			OrbitProcess orbitProcess = new OrbitProcess();
			// The email process is owned by the user in the current security context and by the
			// job's tenant.
			Long userId = SecurityUtils.loggedInUser().getId();
			Long tenantId = jobTenant.getId();
			orbitProcess.setUserId(userId);
			orbitProcess.setTenantId(tenantId);
			orbitProcess.setJobName("Email Job");
			orbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
			dataMap.put("orbitProcess", orbitProcess);

			// Created with the import's processId as parent; the returned id is then used as the
			// email job's own processId.
			Long emailProcessId = processService.createEmailProcess(processId, OrbitProcessType.EMAIL_NOTIFICATION,
					"User activation email for " + user.getEmail(), orbitProcess);
			dataMap.put("emailJobId", emailProcessId);
			dataMap.put("processId", emailProcessId);
			dataMap.put("NO_NOTIFICATION", Boolean.TRUE);

			// Scheduling uses the running context; the returned trigger key is stored on the email
			// process before its data map is saved.
			String triggerKey = this.scheduleJob(context, dataMap, SendEmailJob.class.getName());

			processService.updateTriggerKey(emailProcessId, triggerKey);
			orbitProcess.setDataMap(dataMap);
			processService.updateDetails(emailProcessId, orbitProcess);

		} catch (Exception e) {
			// Any failure here is only logged, so the user stays created and the import continues
			// without an email.
			logger.error("Failed sending activation email to {}", user.getEmail());
		}

	}

	/**
	 * Every check runs so each failing field is logged; the result is false if any check fails.
	 */
	public boolean validateUser(User user) {
		logger.info("validating user {}", user.getLogin());
		boolean valid = true;
		String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";

		Pattern pattern = Pattern.compile(regex);
		// Login must be 1-50 characters and first name likewise; last name may be empty but not
		// over 50.
		if (user.getLogin().length() > 50 || user.getLogin().length() < 1) {
			valid = false;
			logger.error("User validation failed for username : {}", user.getLogin());
		}
		if (user.getFirstName().length() > 50 || user.getFirstName().length() < 1) {
			valid = false;
			logger.error("User validation failed for user " + user.getLogin() + ", FirstName : " + user.getFirstName());
		}
		if (user.getLastName().length() > 50) {
			valid = false;
			logger.error("User validation failed for user " + user.getLogin() + ", LastName : " + user.getLastName());
		}
		Matcher matcher = pattern.matcher(user.getEmail());
		// Email must be 3-100 characters and match the pattern as a whole.
		if (user.getEmail().length() < 3 || user.getEmail().length() > 100 || !matcher.matches()) {
			valid = false;
			logger.error("User validation failed for user " + user.getLogin() + ", Email : " + user.getEmail());
		}
		return valid;
	}

	@SuppressWarnings("deprecation")
	public List<List<String>> loadExcelData(String fileLocation, String sheetName) {
		// Starts true and is never set to false, so the first stored row is always treated as a
		// header and removed at the end.
		boolean headerPresent = true;
		SimpleDateFormat fm_datetime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		SimpleDateFormat fm_date = new SimpleDateFormat("dd-MMM-yyyy");
		List<List<String>> rowsData = new ArrayList<List<String>>();
		Workbook workbook = null;
		int rowcount = 0;
		FileInputStream file = null;
		try {
			// Get the workbook instance for the file
			file = new FileInputStream(fileLocation);
			workbook = WorkbookFactory.create(file);
			// Get the requested sheet from the workbook
			Sheet sheet = workbook.getSheet(sheetName);
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			// sees if header is present or not
			boolean nonStringDataType = false;

			// loop through all rows
			int lastRowNumber = sheet.getLastRowNum();
			int firstrowNo = sheet.getFirstRowNum();
			List<String> columnsData = null;
			for (int rn = firstrowNo; rn <= lastRowNumber; rn++) {
				columnsData = new ArrayList<String>();
				Row row = sheet.getRow(rn);
				// rows without any cells are not stored in the sheet
				if (row == null)
					continue;
				// getLastCellNum is one past the last cell index, so cells in A and C give a
				// three-item row with a blank middle value.
				int lastColumn = row.getLastCellNum();
				int blankColumnValues = 0;
				// loop through cells in each row
				for (int cn = 0; cn < lastColumn; cn++) {
					Cell cell = row.getCell(cn, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					String columnValue = null;
					CellValue formulaResult = null;
					// A failed evaluation leaves formulaResult null, and the cell's own type is
					// used instead.
					if (cell.getCellType() == CellType.FORMULA) {
						try {
							formulaResult = evaluator.evaluate(cell);
						} catch (Exception e) {
							logger.info("Exception in Excel cell evaluation", e);
						}
					}
					CellType cellType = formulaResult == null ? cell.getCellType() : formulaResult.getCellType();

					if (cellType == CellType.BLANK) {
						// Blank cells become empty strings, not nulls.
						columnValue = cell.getStringCellValue();
					} else if (cellType == CellType.NUMERIC) {
						if (DateUtil.isCellDateFormatted(cell)) {
							// A date at exactly midnight is written as date only, e.g.
							// "05-Mar-2020"; any other time adds " HH:mm:ss".
							if (cell.getDateCellValue().getSeconds() == 0 && cell.getDateCellValue().getMinutes() == 0
									&& cell.getDateCellValue().getHours() == 0)
								columnValue = fm_date.format(cell.getDateCellValue());
							else
								columnValue = fm_datetime.format(cell.getDateCellValue());

						} else {
							// Plain numbers are converted without a trailing ".0", so 42.0 becomes
							// "42".
							columnValue = NumberToTextConverter.toText(cell.getNumericCellValue());
						}
					} else {

						columnValue = cell.getStringCellValue();
					}

					if (!headerPresent && rn == firstrowNo && !nonStringDataType && columnValue != null
							&& !columnValue.isEmpty()) {
						DataType dataType = DataTypeDetector.getDataType(columnValue);
						if (!(DataType.STRING.equals(dataType))) {
							nonStringDataType = true;
						}
					}
					columnsData.add(columnValue);
					// Counts blank cells so a row made only of blanks can be left out below.
					if (StringUtils.isBlank(columnValue))
						blankColumnValues++;

				}

				if (rn == 0 && !nonStringDataType) {
					headerPresent = true;
				}
				// Only non-blank rows are stored and counted in rowcount, which guards the header
				// removal.
				if (blankColumnValues != columnsData.size()) {
					rowsData.add(columnsData);
					rowcount++;
				}

			} // for row

			file.close();
		} catch (Exception e) {
			// Any failure keeps the rows read so far and records the message, or the exception
			// text when the message is null, in error.
			logger.info("Exception in Excel loadData()", e);
			error = e.getMessage();

			if (e.getMessage() == null) {
				error = e.toString();
			}
		} finally {
			IOUtils.closeQuietly(file);
			IOUtils.closeQuietly(workbook);
		}
		// if header present

		if (headerPresent && rowcount > 0) {

			// The first stored row is removed as the header; with no stored rows nothing is
			// removed and an empty list is returned.
			List<String> header = (List<String>) rowsData.get(0);
			rowsData.remove(0);

		}
		return rowsData;
	}

	/**
	 * returns a list of sheet names of the workbook
	 */
	public List<String> getSheetNames(String fileLocation) {
		// Opens the workbook only to list sheet names in index order; executeJob uses them to
		// choose which importers run.
		FileInputStream file = null;
		Workbook workbook = null;
		List<String> sheetNames = new ArrayList<String>();
		try {
			file = new FileInputStream(fileLocation);
			workbook = WorkbookFactory.create(file);
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				sheetNames.add(workbook.getSheetName(i));
			}

		} catch (FileNotFoundException e) {
			// Each caught failure records its message in error and returns the names collected so
			// far, normally an empty list.
			error = e.getMessage();
			return sheetNames;
		} catch (EncryptedDocumentException e) {
			error = e.getMessage();
			return sheetNames;
		} catch (IOException e) {
			error = e.getMessage();
			return sheetNames;
		} finally {
			// The workbook and stream are closed on every path, including the early returns above.
			IOUtils.closeQuietly(workbook);
			IOUtils.closeQuietly(file);
		}
		return sheetNames;
	}

}
