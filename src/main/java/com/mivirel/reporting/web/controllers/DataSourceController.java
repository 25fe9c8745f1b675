/*
 * Exposes Ext Direct remote methods that list, create, update, delete and connection-test SQL data
 * sources, and that start, stop and inspect their connection pools. Writes are checked first. For
 * an existing object the check is index 0 of the permission array from metaObjectService (index 1
 * for deletes). For a new object it is the CREATE_DATASOURCES user permission. SQL data-source
 * writes, deletes and connection tests are audited by building an event context and registering
 * it. Form load and save share pool attributes whose keys are prefixed "orbit-": loading fills
 * missing keys from the injected Hikari settings, and saving parses the posted JSON into them and
 * checks the numeric ones.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceRepository;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.SqlDataSourceDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.DataSourceAuditTranslator;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.DataSourceDetailDTO;
import com.mivirel.reporting.services.DateHierarchy;
import com.mivirel.reporting.services.ICloudDataSourceService;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.DataSourceShutdownException;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("DataSourceController")
public class DataSourceController extends AbstractController {

	private static final Logger logger = LoggerFactory.getLogger(DataSourceController.class);

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private ModelMapper modelMapper;

	@Autowired
	SqlDataSourceRepository sqlDataSourceRepository;

	@Autowired
	private DateHierarchy dateHierarchy;

	@Autowired
	private ObjectMapper mapper;

	@Autowired
	private ICloudDataSourceService cloudDataSourceService;

	/**
	 * Pool defaults read from the application's Hikari configuration, through maxLifeTime below;
	 * loadDataSourceForm copies each one, as a string, into a form's attributes when that key is
	 * absent.
	 */
	@Value("${spring.datasource.hikari.maximum-pool-size}")
	private Integer maxPoolSize;

	@Value("${spring.datasource.hikari.minimum-idle}")
	private Integer minIdle;

	@Value("${spring.datasource.hikari.connection-timeout}")
	private Long connectionTimeOut;

	@Value("${spring.datasource.hikari.idle-timeout}")
	private Long idleTimeOut;

	@Value("${spring.datasource.hikari.max-lifetime}")
	private Long maxLifeTime;

	@Autowired
	private CloudDataSourceRepository cloudDataSourceRepository;

	/**
	 * Lists every meta object of the SQL data-source type, with no filtering by the logged-in
	 * user, unlike getAll.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<MetaObjectDTO> getAllDataSources() {
		List<Class> classes = new ArrayList<>();
		classes.add(SqlDataSource.class);
		List<MetaObjectDTO> dataSources = metaObjectRepository.findByType(classes);
		return new ExtDirectStoreResult<>(dataSources);
	}

	/**
	 * Merges the data sources visible to the logged-in user: cloud sources from the cloud service,
	 * SQL and cloud sources found for the user id, sources shared with the user directly, and
	 * sources shared with any of the user's roles. A HashSet collects them, so duplicates collapse
	 * only as far as MetaObjectDTO equality allows.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<MetaObjectDTO> getAll() {
		User user = SecurityUtils.loggedInUser();
		Set<MetaObjectDTO> dataSources = new HashSet<>();
		Long userId = user.getId();
		List<CloudDataSourceDTO> cloudDataSourceDTOs = cloudDataSourceService
				.getAllCloudDataSources(userId);
		if (CollectionUtils.isNotEmpty(cloudDataSourceDTOs)) {
			// Cloud entries are converted by hand so each one carries its cloud type name in
			// dataSourceType.
			cloudDataSourceDTOs.forEach(ds -> {
				MetaObjectDTO dto = new MetaObjectDTO();
				dto.setOwner(ds.getCreatedBy());
				dto.setName(ds.getName());
				dto.setObjectKey(ds.getObjectKey());
				dto.setLastModifiedDate(ds.getModifiedDate());
				dto.setDescription(ds.getDescription());
				dto.setId(ds.getId());
				dto.setDataSourceType(ds.getCloudDataSourceType().getName());
				dataSources.add(dto);
			});
		}

		// Role ids include the user's direct roles and the roles of each of the user's groups; the
		// same id can appear twice, and the list is only used as a query argument.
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

		// Both SQL and cloud types are passed to the owner and sharing queries below.
		List<Class> classes = new ArrayList<>();
		classes.add(SqlDataSource.class);
		classes.add(CloudDataSource.class);

		dataSources.addAll(metaObjectRepository.findByTypeAndUserId(classes, userId));

		List<MetaObjectDTO> sharedDataSourcesByUser = metaObjectRepository.findSharedDataSourcesByUser(classes, userId);
		List<MetaObjectDTO> sharedDataSourcesByRoles = null;
		// The role query runs only when at least one role id exists, so a user with no direct or
		// group roles gets no role-shared results.
		if (CollectionUtils.isNotEmpty(roleIds)) {
			sharedDataSourcesByRoles = metaObjectRepository.findSharedDataSourcesByRole(classes, userId, roleIds);
		}
		dataSources.addAll(sharedDataSourcesByUser);
		if (sharedDataSourcesByRoles != null) {
			dataSources.addAll(sharedDataSourcesByRoles);
		}
		
		return new ExtDirectStoreResult<>(dataSources);
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<SqlDataSource> getDataSource() {
		return new ExtDirectStoreResult<>(sqlDataSourceRepository.findAll());
	}

	/**
	 * Saves each submitted SQL data source in order. A non-null id is an update and needs
	 * permission index 0 on that object; a null id is a create and is refused only when
	 * CREATE_DATASOURCES is explicitly false, so a missing entry counts as allowed. The first
	 * refused item throws, after earlier items have already been passed to save.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	public ExtDirectStoreResult<SqlDataSource> createOrUpdate(List<SqlDataSource> newOrUpdateSqlDataSources) {
		List<SqlDataSource> result = new ArrayList<SqlDataSource>();
		for (SqlDataSource sqlDataSource : newOrUpdateSqlDataSources) {
			if (sqlDataSource.getId() != null) {
				if (!metaObjectService.getAccessPermissions(sqlDataSource.getId()).getAccessPermissions()[0]) {
					throw new AccessDeniedException("UNAUTHORIZED");
				}
				// The stored state is cloned before save so the audit's before image is a separate
				// copy from what save writes.
				SqlDataSource oldDataSource = SerializationUtils.clone(sqlDataSourceRepository.getOne(sqlDataSource.getId()));
				SqlDataSource newDataSource = sqlDataSourceRepository.save(sqlDataSource);
				EventContext context = new DataSourceAuditTranslator(AuditActionType.DATASOURCE,
						"datasource updated", AuditChangeType.UPDATE, oldDataSource, newDataSource).getContext();
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder);
				result.add(newDataSource);
			} else {
				if (Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("CREATE_DATASOURCES"))) {
					throw new AccessDeniedException("UNAUTHORIZED:CREATE_DATASOURCES");
				}
				SqlDataSource newDataSource = sqlDataSourceRepository.save(sqlDataSource);
				EventContext context = new DataSourceAuditTranslator(AuditActionType.DATASOURCE,
						"datasource created", AuditChangeType.CREATE, null, newDataSource).getContext();
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder);
				result.add(newDataSource);
			}
		}
		return new ExtDirectStoreResult<>(result);
	}

	/**
	 * Deletes each listed data source after checking permission index 1, throwing on the first
	 * object the user may not delete. An id known to the SQL data-source repository is loaded,
	 * deleted and audited; any other id is deleted from the cloud data-source repository with no
	 * audit event.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	public void delete(List<MetaObjectDTO> deleteSqlDataSource) throws UnAuthorizedOrbitActionException {
		for (Iterator<MetaObjectDTO> iterator = deleteSqlDataSource.iterator(); iterator.hasNext();) {
			MetaObjectDTO metaObjectDTO = iterator.next();
			boolean[] accessPermissions = metaObjectService.getAccessPermissions(metaObjectDTO.getId())
					.getAccessPermissions();
			if (!accessPermissions[1]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
			if (sqlDataSourceRepository.existsById(metaObjectDTO.getId())) {
				// Fetched before deleteById so the audit event can describe the removed source.
				SqlDataSource dataSource = sqlDataSourceRepository.getOne(metaObjectDTO.getId());
				sqlDataSourceRepository.deleteById(metaObjectDTO.getId());
				EventContext context = new DataSourceAuditTranslator(AuditActionType.DATASOURCE, "datasource created",
						AuditChangeType.DELETE, dataSource, null).getContext();
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder);
			} else {
				cloudDataSourceRepository.deleteById(metaObjectDTO.getId());
			}
		}
	}

	/**
	 * Builds a transient entity from the DTO plus the separately passed password and asks the
	 * manager to open a connection; nothing is saved. Success is audited and returns "Connection
	 * success". A connection failure returns the exception's toString text instead of throwing.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DATASOURCES)")
	public String testConnection(SqlDataSourceDTO sqlDataSourceDTO, String password) {
		try {
			sqlDataSourceDTO.setPassword(password);
			// A fresh SqlDataSource is the base, so the security, creator, object key and child
			// properties copied onto the result come from an empty entity.
			SqlDataSource dataSource = convertFromDTOToEntity(sqlDataSourceDTO, new SqlDataSource());
			userDataSourceManager.testConnection(dataSource);
			AuditEventBuilder eventBuilder = new AuditEventBuilder(AuditActionType.DATASOURCE,
					AuditChangeType.TEST_CONNECTION, "datasource test connection");
			eventBuilder.setObjectId(sqlDataSourceDTO.getId());
			eventBuilder.setObjectInfo(sqlDataSourceDTO.getLocalName());
			auditEventRegister.register(eventBuilder);
			return "Connection success";
		} catch (DataSourceConnectionFailedException e) {
			return e.toString();
		}
	}

	@ExtDirectMethod
	public List<DataSourceDetailDTO> getAllPoolsDetails() {
		return userDataSourceManager.getAllPoolsDetails();
	}

	@ExtDirectMethod
	public String shutdownPooledDataSource(Long sqlDataSourceId) throws DataSourceShutdownException {
		String result = "Error";
		// The cast requires the id to refer to a SQL data source.
		SqlDataSource sqlDataSource = (SqlDataSource) metaObjectRepository.getOne(sqlDataSourceId);
		logger.debug("Retrieved datasource from DB ==> {} for the id ==> {}", sqlDataSource, sqlDataSourceId);
		if (sqlDataSource != null) {
			userDataSourceManager.shutdownPooledDataSource(sqlDataSource.getObjectKey());
			result = "success";
		}
		return result;
	}

	@ExtDirectMethod
	public String startPooledDataSource(Long sqlDataSourceId) {
		String result = "Error";
		SqlDataSource sqlDataSource = (SqlDataSource) metaObjectRepository.getOne(sqlDataSourceId);
		logger.debug("Retrieved datasource from DB ==> {} for the id ==> {}", sqlDataSource, sqlDataSourceId);
		if (sqlDataSource != null) {
			try {
				userDataSourceManager.startPooledDataSource(sqlDataSource);
				result = "success";
			} catch (OrbitConnectionPoolCreationException e) {
				logger.error("OrbitConnectionPoolCreationException occured ", e);
				result = e.getMessage();
			}
		}
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.FORM_LOAD)
	public SqlDataSourceDTO loadDataSourceForm(@RequestParam("dataSourceId") long dataSourceId) {
		logger.info("dataSourceId is {}.", dataSourceId);
		SqlDataSourceDTO sqlDataSourceDTO = null;

		if (dataSourceId == -1) {
			sqlDataSourceDTO = new SqlDataSourceDTO();
			sqlDataSourceDTO.setDialectType("ORACLE");
		} else {
			SqlDataSource sqlDataSource = sqlDataSourceRepository.getOne(dataSourceId);
			sqlDataSourceDTO = convertFromEnityToDTO(sqlDataSource);
		}
		// A null attribute map is replaced and set on the DTO so the defaults below have a map to
		// go into.
		Map<String, Object> properties = sqlDataSourceDTO.getAttrs();
		if (properties == null) {
			properties = new HashMap<>();
			sqlDataSourceDTO.setAttrs(properties);
		}

		if (!properties.containsKey("orbit-maximum-pool-size")) {
			properties.put("orbit-maximum-pool-size", maxPoolSize.toString());
		}

		if (!properties.containsKey("orbit-minimum-idle")) {
			properties.put("orbit-minimum-idle", minIdle.toString());
		}

		if (!properties.containsKey("orbit-connection-timeout")) {
			properties.put("orbit-connection-timeout", connectionTimeOut.toString());
		}

		if (!properties.containsKey("orbit-idle-timeout")) {
			properties.put("orbit-idle-timeout", idleTimeOut.toString());
		}

		if (!properties.containsKey("orbit-max-lifetime")) {
			properties.put("orbit-max-lifetime", maxLifeTime.toString());
		}

		if (!properties.containsKey("orbit-datasource-enabled")) {
			properties.put("orbit-datasource-enabled", "true");
		}
		return sqlDataSourceDTO;
	}

	/**
	 * Saves the submitted form in stages: rejects binding errors, checks permissions, replaces
	 * attrs with the JSON from attrs1, refuses a name already taken, then creates or updates the
	 * entity, audits it and, for an update, shuts down the pool under its object key. The response
	 * carries dataSourceId on success, or errormsg and Failure when the name is taken.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DATASOURCES)")
	public ExtDirectFormPostResult saveDataSource(@Valid SqlDataSourceDTO sqlDataSourceDTO,
			@RequestParam(value = "attrs1") String attrs1, BindingResult result)
			throws UnAuthorizedOrbitActionException, OrbitConnectionPoolCreationException,
			NoHTMLScriptAllowedException {

		// Any binding or validation error is reported as NoHTMLScriptAllowedException, so nothing
		// below runs for an invalid form.
		if (result.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}

		// An id of zero or more gets the object permission check here, while the branches further
		// down treat only ids above zero as updates.
		if (sqlDataSourceDTO.getId() != null && sqlDataSourceDTO.getId() >= 0) {
			boolean[] accessPermissions = metaObjectService.getAccessPermissions(sqlDataSourceDTO.getId())
					.getAccessPermissions();
			if (!accessPermissions[0]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		} else {
			if (Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("CREATE_DATASOURCES"))) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED:CREATE_DATASOURCES");
			}
		}

		Map<String, Object> map = null;
		try {
			// attrs1 must be a JSON object. A parse failure becomes
			// OrbitConnectionPoolCreationException, and the parsed map replaces the DTO's attrs
			// rather than merging into them.
			map = mapper.readValue(attrs1, Map.class);
			sqlDataSourceDTO.setAttrs(map);
		} catch (IOException e) {
			throw new OrbitConnectionPoolCreationException("Error while validating attributes", e);
		}
		if (!result.hasErrors()) {
			final String name = sqlDataSourceDTO.getLocalName();
			final Long objectId = sqlDataSourceDTO.getId();
			final ExtDirectFormPostResult formPostResult = new ExtDirectFormPostResult();
			// A taken name yields a failed result without an exception, and nothing is saved.
			if (metaObjectService.isNameExists(objectId, name, MetaObjectType.SQL_DATASOURCE.getCode(), null)) {
				formPostResult.addResultProperty("errormsg",
						"Datasource exists with " + name + " name,Please enter different name.");
				formPostResult.addResultProperty("Failure", true);
				formPostResult.setSuccess(false);
			} else {
				// Version is 0 for a new source and the stored version plus one for an update,
				// e.g. stored 3 is saved as 4.
				Integer version = 0;
				SqlDataSource sqlDataSource = null;
				SqlDataSource clone = null;
				if (sqlDataSourceDTO.getId() != null && sqlDataSourceDTO.getId() > 0) {
					sqlDataSource = (SqlDataSource) metaObjectRepository.getOne(sqlDataSourceDTO.getId());
					// Kept as the audit's before image; the conversion below returns a new entity
					// rather than editing this one.
					clone = SerializationUtils.clone(sqlDataSource);
					version = sqlDataSource.getDataSourceVersion() + 1;
				} else {
					sqlDataSource = new SqlDataSource();
				}
				sqlDataSource = convertFromDTOToEntity(sqlDataSourceDTO, sqlDataSource);
				
				sqlDataSource.setDataSourceVersion(version);
				// Runs before save so a non-numeric pool value aborts the whole save with
				// OrbitConnectionPoolCreationException.
				validateDatasourceAttributes(sqlDataSource);
				SqlDataSource savedObject = metaObjectRepository.save(sqlDataSource);
				EventContext context = null;
				if (sqlDataSourceDTO.getId() != null && sqlDataSourceDTO.getId() > 0) {
					context = new DataSourceAuditTranslator(AuditActionType.DATASOURCE, "datasource updated",
							AuditChangeType.UPDATE, clone, savedObject).getContext();
				} else {
					context = new DataSourceAuditTranslator(AuditActionType.DATASOURCE, "datasource created",
							AuditChangeType.CREATE, null, savedObject).getContext();
				}
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder);
				// After an update the pool under the stored object key is shut down; a shutdown
				// failure is only logged and the save still succeeds.
				if (sqlDataSourceDTO.getId() != null && sqlDataSourceDTO.getId() > 0) {
					SqlDataSource ds = sqlDataSourceRepository.getOne(sqlDataSourceDTO.getId());
					try {
						userDataSourceManager.shutdownPooledDataSource(ds.getObjectKey());
					} catch (DataSourceShutdownException e) {
						logger.error("DataSourceShutdownException occured ", e);
					}
				}
				formPostResult.addResultProperty("dataSourceId", savedObject.getId());
			}
			return formPostResult;
		} else {
			return new ExtDirectFormPostResult(result);
		}
	}

	/**
	 * Checks that each present pool attribute parses: int for pool size and minimum idle, long for
	 * the three timeouts. Parsed values are only logged. A non-numeric string raises
	 * OrbitConnectionPoolCreationException, while absent keys or a null map pass.
	 */
	private void validateDatasourceAttributes(SqlDataSource sqlDataSource) throws OrbitConnectionPoolCreationException {
		try {
			Map<String, Object> properties = sqlDataSource.getAttrs();
			if (properties != null) {
				if (properties.containsKey("orbit-maximum-pool-size")) {
					int pSize = Integer.parseInt((String) properties.get("orbit-maximum-pool-size"));
					logger.debug("Connection pool size: {}", pSize);
				}

				if (properties.containsKey("orbit-minimum-idle")) {
					int mIdle = Integer.parseInt((String) properties.get("orbit-minimum-idle"));
					logger.debug("Connection minimum idle: {}", mIdle);
				}

				if (properties.containsKey("orbit-connection-timeout")) {
					long conTimeOut = Long.parseLong((String) properties.get("orbit-connection-timeout"));
					logger.debug("Connection connection TimeOut: {}", conTimeOut);
				}

				if (properties.containsKey("orbit-idle-timeout")) {
					long idTimeOut = Long.parseLong((String) properties.get("orbit-idle-timeout"));
					logger.debug("Connection idle TimeOut: {}", idTimeOut);
				}

				if (properties.containsKey("orbit-max-lifetime")) {
					long maxLTime = Long.parseLong((String) properties.get("orbit-max-lifetime"));
					logger.debug("Connection max Life Time: {}", maxLTime);
				}
			}

		} catch (NumberFormatException e) {
			throw new OrbitConnectionPoolCreationException("Error while validating attributes", e);
		}
	}

	/**
	 * Maps common fields with ModelMapper, then sets localName from the English name and localDesc
	 * from the English description; a null description gives a null localDesc.
	 */
	private SqlDataSourceDTO convertFromEnityToDTO(SqlDataSource sqlDataSource) {
		SqlDataSourceDTO sqlDataSourceDTO = modelMapper.map(sqlDataSource, SqlDataSourceDTO.class);
		sqlDataSourceDTO.setLocalName(sqlDataSource.getName().getString("en"));
		sqlDataSourceDTO.setLocalDesc(sqlDataSource.getDescription() != null ? sqlDataSource.getDescription().getString("en") : null);
		return sqlDataSourceDTO;
	}

	/**
	 * Maps the DTO onto a new entity, then copies security, creator, object key and child
	 * properties from the given entity so an update keeps those stored values. It finally writes
	 * localName and localDesc as the English name and description.
	 */
	private SqlDataSource convertFromDTOToEntity(SqlDataSourceDTO sqlDataSourceDTO, SqlDataSource sqlDataSource) {
		SqlDataSource newSqlDataSource = modelMapper.map(sqlDataSourceDTO, SqlDataSource.class);
		newSqlDataSource.setMetaObjectSecurity(sqlDataSource.getMetaObjectSecurity());
		newSqlDataSource.setCreatedBy(sqlDataSource.getCreatedBy());
		newSqlDataSource.setObjectKey(sqlDataSource.getObjectKey());
		newSqlDataSource.setChildProperties(sqlDataSource.getChildProperties());
		newSqlDataSource.getName().setString("en", sqlDataSourceDTO.getLocalName());
		newSqlDataSource.getDescription().setString("en", sqlDataSourceDTO.getLocalDesc());
		return newSqlDataSource;
	}

	@ExtDirectMethod
	public void createDateHierarchy(Long dataSourceId) {
		SqlDataSource sqlDataSource = sqlDataSourceRepository.getOne(dataSourceId);
		String dataSourceName = sqlDataSource.getObjectKey();
		dateHierarchy.createDateHierarchy(dataSourceName);
	}

}
