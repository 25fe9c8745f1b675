/*
 * Exposes Ext Direct and Spring MVC endpoints that list, create, update, delete and synchronise
 * authorities. An authority binds an authentication detail, and optionally authorization details,
 * to SQL data sources or to a SAML identity provider. Each call works through the injected
 * repositories and helpers. The mutating calls finish by building an AuthorityAuditTranslator
 * context, wrapping it in an AuditEventBuilder and registering it with the audit event register.
 * Client records may carry negative ids, and the save paths null those ids so the rows are
 * inserted. SAML authorities go through the SAML services, keyed on the tenant short name or on
 * the first label of the request host.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.filter.Filter;
import ch.ralscha.extdirectspring.filter.NumericFilter;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.security.AuthDefinition;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.SamlAuthDefinition;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.AuthorityAuditTranslator;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.remote.services.JobDataType;
import com.mivirel.reporting.repositories.AuthorityDetailsRepository;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.saml.InvalidSamlIdpException;
import com.mivirel.reporting.security.saml.service.ISAMLAuthorityService;
import com.mivirel.reporting.security.saml.service.SAMLMetadataService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.UserExceededException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller("AuthorityController")
public class AuthorityController {
	private static final Logger logger = LoggerFactory.getLogger(AuthorityController.class);

	@Autowired
	private AuthorityRepository authorityRepository;

	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private AuthorityHelper authorityHelper;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private AuthorityDetailsRepository authorityDetailsRepository;

	@Autowired
	private ProcessService processService;

	@Autowired
	private SchedulerProxy schedulerProxy;

	@Autowired
	private ISAMLAuthorityService samlAuthorityService;

	@Autowired
	private SAMLMetadataService samlMetadataService;

	/**
	 * Audit sink shared by the mutating endpoints. Each registers one builder per completed
	 * operation, or in createOrUpdate one per saved authority, always built from an
	 * AuthorityAuditTranslator context.
	 */
	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;


	/**
	 * Returns every stored authority. Only SAML-backed ones get their removable flag computed
	 * here: false when at least one user is linked to the authority, true when none is. Every
	 * other authority keeps the removable value it was loaded with.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).AUTHORITIES)")
	public ExtDirectStoreResult<Authority> getAllAuthorities() {
		List<Authority> authorities = authorityRepository.findAll();

		if(CollectionUtils.isNotEmpty(authorities)) {
			authorities.stream().forEach(authority -> {
				AuthDefinition authDefinition = authority.getAuthentication().getAuthorityDefinition();
				if (authDefinition instanceof SamlAuthDefinition){
					List<User> users = userRepository.findAllByAuthority(authority);
					if(CollectionUtils.isNotEmpty(users)) {
						authority.setRemovable(false);
					}
					else{
						authority.setRemovable(true);
					}
				}
			});
		}

		return new ExtDirectStoreResult<>(authorities);
	}

	/**
	 * Saves a batch of store records one at a time and returns them in input order as saved. Data
	 * source ids on the authentication and on each authorization are turned into repository
	 * references before saving, so the entities link to SqlDataSource rows rather than bare ids.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).UPDATE_AUTHORITIES) OR hasAuthority(T(OrbitMenuPermissionConstants).CREATE_AUTHORITIES)")
	public ExtDirectStoreResult<Authority> createOrUpdate(List<Authority> newOrUpdateAuthorities) {
		List<Authority> result = new LinkedList<Authority>();
		for (Authority auth : newOrUpdateAuthorities) {
			AuthorityDetail authentication = auth.getAuthentication();

			// An authentication with no data source id keeps whatever data source value it already
			// carries.
			if (authentication != null && authentication.getDataSourceId() != null) {
				SqlDataSource dataSource = sqlDataSourceRepository.getOne(authentication.getDataSourceId());
				authentication.setDataSource(dataSource);
			}
			List<AuthorityDetail> authorizations = auth.getAuthorizations();

			if (CollectionUtils.isNotEmpty(authorizations)) {
				for (AuthorityDetail authorization : authorizations) {
					SqlDataSource dataSource = sqlDataSourceRepository.getOne(authorization.getDataSourceId());
					authorization.setDataSource(dataSource);
				}
			}
			EventContext updateContext = null;
			// A negative id marks a record created on the client, so an id of -3 becomes null and
			// save inserts it. A positive id loads the stored authority and builds the update
			// audit context before save runs, so the translator receives both the stored and the
			// incoming version. An id of exactly 0 matches neither branch: it is saved as given
			// and audited as an insert.
			if(auth != null && auth.getId()<0L) {
				auth.setId(null);
			} else if (auth != null && auth.getId()>0L) {
				Authority tAuthority = authorityRepository.getOne(auth.getId());
				updateContext = new AuthorityAuditTranslator(AuditActionType.AUTHORITY, "Authority Update.", AuditChangeType.UPDATE, tAuthority, auth).getContext();
			}
			// The instance returned by save replaces auth, so both the result list and the insert
			// audit carry the persisted entity with its generated id.
			auth = authorityRepository.save(auth);
			if(updateContext != null) {
				AuditEventBuilder updateBuilder = new AuditEventBuilder(updateContext);
				auditEventRegister.register(updateBuilder);
			} else {
				EventContext context = new AuthorityAuditTranslator(AuditActionType.AUTHORITY, "Authority Save.", AuditChangeType.INSERT, null, auth).getContext();
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder);
			}

			result.add(auth);
		}
		return new ExtDirectStoreResult<Authority>(result);
	}

	/**
	 * Bulk removal for store deletes. Unlike deleteAuthority, it registers no audit event and does
	 * no SAML cleanup.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELETE_AUTHORITIES)")
	public void delete(List<Authority> deletedAuthorities) {
		authorityRepository.deleteAll(deletedAuthorities);
	}


    /**
     * Deletes one authority. A SAML-backed authority is first torn down through the SAML authority
     * service, using the current tenant's short name as the domain.
     */
    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELETE_AUTHORITIES)")
    public void deleteAuthority(Long authorityId) {
        boolean isSAMLAuthorityExist = false;

        Authority authority = authorityRepository.getOne(authorityId);
        if (authority != null) {
            AuthorityDetail authorityDetail = authority.getAuthentication();
            if (authorityDetail != null) {
                AuthDefinition authDefinition = authorityDetail.getAuthorityDefinition();
                if (authDefinition != null && authDefinition instanceof SamlAuthDefinition) {
                    String domainName = SecurityUtils.getUserTenant().getShortName();
                    logger.info("Removing SAML authority with auth id = [{}] and domain = [{}]", authorityId, domainName);

                    try {
                        // The IdP registration is removed before the SAML roles and users are
                        // purged. If removeSamlIdp throws InvalidSamlIdpException, the purge is
                        // skipped and the flag stays false, so the plain repository delete below
                        // runs instead.
                        samlAuthorityService.removeSamlIdp(domainName);

                        // purging the samlRole, users saved for this tenant
						boolean removeSAMLRolesUsers = samlAuthorityService.removeSAMLAuthority(authorityId);
						logger.info("Removed SAML roles and users status {}", removeSAMLRolesUsers);

                        isSAMLAuthorityExist = true;
                        logger.info("Successfully removed SAML authority for domain = [{}]", domainName);
                    } catch (InvalidSamlIdpException e) {
                        logger.error("Unable to remove SAML authority for domain = [{}] and error message is [{}]", domainName, e.getMessage());
                    }
                }
            }
        }

        // The repository delete runs for non-SAML authorities and for SAML ones whose IdP removal
        // failed. It is skipped after a successful SAML removal.
        if (!isSAMLAuthorityExist) {
			authorityRepository.deleteById(authorityId);
        }
		// The delete audit is registered on every path that reaches this point, whichever branch
		// ran, and is keyed only by the id.
		EventContext context = new AuthorityAuditTranslator(AuditActionType.AUTHORITY, "Authority Deleted.", AuditChangeType.DELETE, authorityId).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(context);
		auditEventRegister.register(builder);
    }


	/**
	 * True exactly when the repository returns a non-null, non-empty list of user names linked to
	 * the authority.
	 */
	@ExtDirectMethod
	public boolean isUsersImported(Long authorityId) {
		List<String> importedUsers = userRepository.findAuthorityUsers(authorityId);
		if(importedUsers!=null && !importedUsers.isEmpty()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Searches the authority's source for user names matching likeUserName through
	 * AuthorityHelper. A data source connection failure is logged only at debug level and yields
	 * an empty list, so the caller cannot tell it apart from a search with no matches.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).AUTHORITIES) OR hasAuthority(T(OrbitMenuPermissionConstants).IMPORT_AUTHORITIES)")
	public List<String> getAuthorityUsers(Long authorityId, String likeUserName) {
		logger.debug("In getUsersByAuthorityId method and authorityId is " + authorityId);
		List<String> users = new ArrayList<String>();
		try {
			users = authorityHelper.searchUserNames(authorityId, likeUserName);
		} catch (DataSourceConnectionFailedException e) {
			logger.debug("DataSourceConnectionFailedException In getAuthorityUsers ", e);
		}

		return users;
	}

	/**
	 * Returns a new map with one fixed key and value; authType is not read.
	 */
	@ExtDirectMethod
	public Map<String, String> getAuthorityAttributes(String authType) {
		Map<String, String> attrMap = new HashMap<String, String>();
		attrMap.put("test attr1", "test value1");

		return attrMap;
	}

	/**
	 * Imports the named users through AuthorityHelper. When the notify preference is Boolean.TRUE,
	 * it queues a registration email for each returned user that has an email address. Because
	 * Boolean.TRUE.equals is used, a null preference counts as off.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).IMPORT_AUTHORITIES)")
	public List<User> importAuthorityUsers(Long authorityId, List<String> userNames, HttpServletRequest request) throws UserExceededException, NameAlreadyExistException,OrbitAuthenticationFailedException {
		List<User> users = new ArrayList<User>();
		Boolean notify = OrbitPreferences.getNotifyImportAuthUser();
		try {
			users = authorityHelper.getSyncUsers(authorityId, userNames);
			if (CollectionUtils.isNotEmpty(users) && Boolean.TRUE.equals(notify)) {
				for (User user : users) {
					if (user.getEmail() != null) {
						logger.debug("Sending email for user : {} to email id : {}" , user.getLogin(), user.getEmail());
						sendImportedUserdetails(user, request);

					} else {
						logger.debug("Skipped ending email for user : {} as email is null" , user.getLogin());
					}
				}
			}
			// The import audit is registered only when the import finishes without a data source
			// connection failure. That failure leaves users as the empty list and registers no
			// audit.
			EventContext context = new AuthorityAuditTranslator(AuditActionType.AUTHORITY, "Import Authority Users.", AuditChangeType.IMPORT, authorityId).getContext();
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);	

		} catch (DataSourceConnectionFailedException e) {
			logger.debug("DataSourceConnectionFailedException In importAuthorityUsers ", e);
		}catch (OrbitAuthenticationFailedException e) {
			// Authentication failures are logged according to their message and then rethrown
			// unchanged, so the caller still receives them. A message that matches neither case is
			// rethrown without being logged here.
			String error = e.getMessage();
			if (StringUtils.isNotBlank(error)&&"AD_AUTH_FAILED_FOR_ROLE_SYNC".equals(error)) {
				logger.error("Active Directory authentication failed for role sync", e);
			} else if (error != null && error.contains("Invalid name")) {
				logger.error("Active Directory invalid name found for role sync", e);
			}
			throw e;
		}
		return users;
	}

	/**
	 * Picks the details that act as authorizations. When the authority reuses its authentication,
	 * this is a one-element list holding the authentication detail; otherwise it is the
	 * authority's own authorization list. The result is null for a null authority.
	 */
	private List<AuthorityDetail> getAuthorizations(Authority authority) {
		List<AuthorityDetail> authDetails = null;
		if (authority != null) {
			if (authority.getSameAsAuthentication()) {
				authDetails = new ArrayList<>();
				authDetails.add(authority.getAuthentication());
			} else {
				authDetails = authority.getAuthorizations();
			}
		}

		return authDetails;
	}

	/**
	 * Syncs the authority's users by calling getSyncUsers with null in place of a name list,
	 * whereas import passes the chosen names. Only after that does it remove orphan roles for each
	 * authorization detail id, and it then audits the sync.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SYNC_AUTHORITIES)")
	public List<User> syncAuthorityUsers(Long authorityId) throws UserExceededException, NameAlreadyExistException,OrbitAuthenticationFailedException {
		List<User> users = new ArrayList<User>();
		try {
			users = authorityHelper.getSyncUsers(authorityId, null);
			Authority authority = authorityRepository.getOne(authorityId);
			// With sameAsAuthentication set, orphan roles are removed for the authentication
			// detail's id alone.
			List<AuthorityDetail> authorizations = getAuthorizations(authority);
			for (AuthorityDetail authorityDetail : authorizations) {
				authorityHelper.removeOrphanRoles(authorityDetail.getId());
			}
			EventContext context = new AuthorityAuditTranslator(AuditActionType.AUTHORITY, "Sync Authority Users.", AuditChangeType.SYNC, authorityId).getContext();
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
		} catch (DataSourceConnectionFailedException e) {
			logger.debug("DataSourceConnectionFailedException In importAuthorityUsers ", e);
		}catch (OrbitAuthenticationFailedException e) {
			String error = e.getMessage();
			if (StringUtils.isNotBlank(error)&&"AD_AUTH_FAILED_FOR_ROLE_SYNC".equals(error)) {
				logger.error("Active Directory authentication failed for role sync", e);
			} else if (error != null && error.contains("Invalid name")) {
				logger.error("Active Directory invalid name found for role sync", e);
			}
			// Same handling as in importAuthorityUsers: the error is logged by message and
			// rethrown, while a connection failure is swallowed and the audit is skipped.
			throw e;
		}
		return users;
	}

	/**
	 * Saves a single authority sent from a form. It handles SAML metadata, links data sources, and
	 * sets each authorization's back reference to the authority.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).UPDATE_AUTHORITIES) OR hasAuthority(T(OrbitMenuPermissionConstants).CREATE_AUTHORITIES)")
	public Authority saveAuthority(@Valid Authority authority, HttpServletRequest request) {
		EventContext updateEventContext = null;
		if(authority != null) {
			Long authorityId = authority.getId();
			if(authorityId != null && authorityId>0L) {
				Authority tAuthority = authorityRepository.getOne(authorityId);
				updateEventContext = new AuthorityAuditTranslator(AuditActionType.AUTHORITY, "Authority Update.", AuditChangeType.UPDATE, tAuthority, authority).getContext();
			}
		}
		// The domain key is the first label of the host, taken only when the host has at least two
		// labels. For example, "tenant1.reports.example.com" gives "tenant1", while "localhost"
		// splits into one part and gives null.
		String[] urlSplit = request.getServerName().split("\\.");
		String domainKey = (urlSplit != null && urlSplit.length > 1) ? urlSplit[0] : null;
        logger.debug("domainKey=>{}", domainKey);
        if (authority != null){
            try {
                AuthorityDetail authorityDetail = authority.getAuthentication();
                if (authorityDetail != null){
                    AuthDefinition authDefinition = authorityDetail.getAuthorityDefinition();
                    if (authDefinition != null && authDefinition instanceof SamlAuthDefinition){
                        SamlAuthDefinition samlAuthDefinition = (SamlAuthDefinition)authDefinition;
                        // Tells the metadata service whether this request carries IdP metadata
                        // (getMetadata non-null) alongside the authority and domain key.
                        boolean metadataFileExist = (samlAuthDefinition.getMetadata() != null) ? true : false;
                        logger.debug("SAML SSO IdP metadata file provided in save authority request : [{}]", metadataFileExist);
                        boolean samlSaveStatus = samlMetadataService.saveOrUpdateSAMLAuthority(authority, domainKey, metadataFileExist);
                        logger.info("SAML save or update operation status : [{}]", samlSaveStatus);
                    }
                }

                AuthorityDetail authentication = authority.getAuthentication();
                if (authentication != null && authentication.getDataSourceId() != null) {
                    SqlDataSource dataSource = sqlDataSourceRepository.getOne(authentication.getDataSourceId());
                    authentication.setDataSource(dataSource);
                }

                List<AuthorityDetail> authorizations = authority.getAuthorizations();
                // A new authority (null or negative id) is saved first, with its id cleared, so
                // the persisted instance exists before the authorizations point back to it through
                // setAuthority below.
                if(authority != null && (authority.getId() == null || authority.getId()<0L)) {
                    authority.setId(null);
                    authority = authorityRepository.save(authority);
                }
                if (CollectionUtils.isNotEmpty(authorizations)) {
                    for (AuthorityDetail authorization : authorizations) {
                        if (authorization.getDataSourceId() != null) {
                            SqlDataSource dataSource = sqlDataSourceRepository.getOne(authorization.getDataSourceId());
                            authorization.setDataSource(dataSource);
                            // The id is rewritten from the loaded reference, so it stays in step
                            // with the linked data source.
                            authorization.setDataSourceId(dataSource.getId());
                        }
                        authorization.setAuthority(authority);
                    }
                }

                // This second save writes the authorizations with their back references. For an
                // existing authority it is the only save.
                authority = authorityRepository.save(authority);
            } catch (Exception e) {
                // An InvalidSamlIdpException keeps its message in the new RuntimeException. Any
                // other exception is logged and replaced by a fixed message about referenced
                // roles, and the thrown exception does not carry the original cause.
                if (e instanceof InvalidSamlIdpException) {
                    logger.error(e.getMessage(), e);
                    throw new RuntimeException(e.getMessage());
                } else {
                    logger.error("Exception In saveAuthority ", e);
                    throw new RuntimeException("Authorizations cannot be deleted when referenced objects(roles) are exist. Remove referenced objects first.");
                }
            }
        }
        // The update audit is used only when the incoming id was positive. Otherwise an insert
        // audit is registered with the saved authority, even when authority was null.
        if(updateEventContext != null) {
			AuditEventBuilder updateBuilder = new AuditEventBuilder(updateEventContext);
			auditEventRegister.register(updateBuilder);
		} else {
			EventContext context = new AuthorityAuditTranslator(AuditActionType.AUTHORITY, "Authority Save.", AuditChangeType.INSERT, null, authority).getContext();
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);	
		}
		return authority;
	}

	/**
	 * Reads the authorizations of one authority from a store request. Only the first filter's
	 * field name is examined. When it equals "authorityId", ignoring case, that field's filter is
	 * cast to NumericFilter and its value becomes the lookup id. With any other filter, or none,
	 * the result wraps a null list.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<AuthorityDetail> getAuthorizationsByAuthority(
			final ExtDirectStoreReadRequest storeReadRequest) {

		Long authorityId = null;

		String fieldName = null;

		if (CollectionUtils.isNotEmpty(storeReadRequest.getFilters())) {
			fieldName = storeReadRequest.getFilters().get(0).getField();
		}
		List<AuthorityDetail> mappedAuthorizations = null;
		if (StringUtils.equalsIgnoreCase("authorityId", fieldName)) {
			authorityId = ((NumericFilter) storeReadRequest.getFirstFilterForField(fieldName)).getValue().longValue();
			mappedAuthorizations = authorityDetailsRepository.findByAuthorityId(authorityId);
		}

		return new ExtDirectStoreResult<AuthorityDetail>(mappedAuthorizations);
	}

	/**
	 * Queues an email job announcing a user's registration. Tokens carry the values for the email
	 * template. The process record is created first, and its id is reused for the job. A failure
	 * while building the process or while triggering the job is logged and not rethrown, so the
	 * caller's import never fails because of email.
	 */
	public void sendImportedUserdetails(User user, HttpServletRequest request) {

		String baseURL = reportingProperties.getBaseURL();
		Tenant tenant = SecurityUtils.getUserTenant();
		Map<String, String> tokens = new HashMap<String, String>();
		tokens.put("title", "User Registered");
		tokens.put("name", user.getFirstName());
		tokens.put("tenantName", tenant.getName());
		tokens.put("tenantEmail", tenant.getAdminEmail());
		tokens.put("userName", user.getLogin());
		tokens.put("loginUrl", baseURL);
		try {
			tokens.put("toEmail", user.getEmail());

			OrbitProcess orbitProcess = new OrbitProcess();
			Long userId = SecurityUtils.loggedInUser().getId();
			Long tenantId = SecurityUtils.loggedInUser().getTenant().getId();
			orbitProcess.setUserId(userId);
			orbitProcess.setTenantId(tenantId);

			orbitProcess.setJobName("Email Job");
			orbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");

			Long processId = processService.createEmailProcess(null, OrbitProcessType.USER_IMPORTS,
					"User registered email for " + user.getEmail(), orbitProcess);
			// The process id is passed both as a number and as its string form, for example 42 and
			// "42". The tenant id is passed as a string.
			JobInfo jobInfo = new JobInfo(processId, "" + processId, user.getLogin(), "" + tenant.getId(), orbitProcess,
					"com.mivirel.reporting.job.SendEmailJob");
			jobInfo.setJobDataType(JobDataType.AUTHORITY_CONTROLLER);
			jobInfo.setTokens(tokens);

			try {
				// The inner catch reports a scheduler failure separately from failures raised
				// while creating the process record.
				schedulerProxy.triggerJob(jobInfo);
			} catch (Exception e) {
				logger.error("Failed during submitting send email job");
			}
		} catch (Exception e) {
			logger.error("Failed sending activation email to {}", user.getEmail());
		}
	}

    /**
     * Accepts a multipart upload of IdP metadata, echoes its bytes back in the result and extracts
     * the IdP entity id from it. Only the first uploaded file is read. With no files, itr.next()
     * throws, and the catch turns that into a failed result.
     */
    @PostMapping(value = "/web/secure/getMetadataFile")
    public
    @ResponseBody
    ExtDirectFormPostResult getMetadataFile(MultipartHttpServletRequest request) throws UnAuthorizedOrbitActionException, IOException {
        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
        byte[] byteArray = null;
        File metadataFile = null;
        try {
            Iterator<String> itr = request.getFileNames();
            MultipartFile file = request.getFile(itr.next());
            if (file != null) {
                byteArray = file.getBytes();
                resp.addResultProperty("metadataFile", byteArray);
                //Create temp file to store the provided metadata content
                metadataFile = Files.createTempFile("orbit_saml_metadata", ".xml").toFile();
                FileUtils.writeByteArrayToFile(metadataFile, byteArray);
                logger.debug("Created temp file to store IdP metadata file content : [{}]", metadataFile.getAbsolutePath());

                //Get entity id and send it to client
                String identityProviderEntityId = samlMetadataService.getIdPEntityId(metadataFile);

                logger.info("Extracted identity provider metadata entity id from IdP metadata file. Entity id : [{}]", identityProviderEntityId);

                resp.addResultProperty("identityProviderEntityId", identityProviderEntityId);
            }
        } catch (Exception e) {
            logger.error("Unable to read IdP metadata file", e);
            // A failed result still carries whatever bytes were read, which is null if reading had
            // not begun.
            resp = new ExtDirectFormPostResult(false);
            resp.addResultProperty("metadataFile", byteArray);
        } finally {
            FileUtils.deleteQuietly(metadataFile);
        }

        return resp;
    }
	
	/**
	 * Re-syncs roles for every user linked to the authority against its authorization details and
	 * collects the roles returned. A connection failure skips only that user. Nothing is synced
	 * when either the user list or the detail list is empty, but the sync audit is still
	 * registered.
	 */
	@ExtDirectMethod
	public List<AuthorityRole> syncRolesFromAuthorization(Long authorityId)
			throws UserExceededException, NameAlreadyExistException, UnAuthorizedOrbitActionException {
		List<AuthorityRole> authorityRoles = new ArrayList<AuthorityRole>();
		Authority authority = authorityRepository.getOne(authorityId);
		if(authority != null) {
			List<User> users = userRepository.findAllByAuthority(authority);
			List<AuthorityDetail> authorityDetails = authority.getAuthorizations();
			if(CollectionUtils.isNotEmpty(authorityDetails) && CollectionUtils.isNotEmpty(users)) {
				for (User user : users) {
					try {
						List<AuthorityRole> list = authorityHelper.syncUserRolesFromAuthorization(user, authorityDetails);
						authorityRoles.addAll(list);
					} catch (DataSourceConnectionFailedException e) {
						logger.debug("DataSourceConnectionFailedException In importAuthorityUsers ", e);
					}
				}
			}
		}
		EventContext context = new AuthorityAuditTranslator(AuditActionType.AUTHORITY, "Sync Roles From Authorization.", AuditChangeType.SYNC, authorityId).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(context);
		auditEventRegister.register(builder);
		return authorityRoles;
	}
}
