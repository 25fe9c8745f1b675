/*
 * Creates, updates, deletes and lists finance cubes, keeping each cube entity in step with the
 * dimension objects that IFinanceCubeDimension builds for it. The builder returns a map of
 * dimension names, which is stored on the cube under the "cubeDimensions" property. Later reads
 * take table names back out of that map: the last refresh date and the dimension listing both
 * depend on it. Create and update save the cube before building dimensions and save again once the
 * map is attached. Each create, update and delete registers an audit event. The listing methods
 * either merge a user's own cubes with cubes shared to the user's roles, or filter the user's
 * cubes by the ERP type of their source connection.
 */
package com.mivirel.reporting.cpm.service.impl;

import com.mivirel.reporting.cpm.cube.ICubeDataSourceManager;
import com.mivirel.reporting.cpm.cube.IFinanceCubeDimension;
import com.mivirel.reporting.cpm.cube.impl.CubeJdbcDatasourceManager;
import com.mivirel.reporting.cpm.dto.CubeDimensionDto;
import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.enums.CubeDimensionEnum;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;
import com.mivirel.reporting.cpm.exception.FinanceCubeDimensionException;
import com.mivirel.reporting.cpm.exception.FinanceCubeException;
import com.mivirel.reporting.cpm.helper.CpmHelper;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.IFinanceCubeService;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceRepository;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.FinanceCubeAuditTranslator;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FinanceCubeService extends AbstractCpmService implements IFinanceCubeService {
	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceCubeService.class);

	@Autowired
	private FinanceCubeRepository financeCubeRepository;
	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;

	@Autowired
	private MetaObjectSecurityRepository metaObjectSecurityRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private IFinanceCubeDimension financeCubeDimension;

	@Autowired
	private CpmHelper cpmHelper;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private CloudDataSourceRepository cloudDataSourceRepository;

	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;
	/**
	 * Property key for the dimension name map on a cube; the writers and readers in this class
	 * must all use the same key.
	 */
	static final String CUBEDIMENSIONS = "cubeDimensions";
	/**
	 * Attribute key read from a SQL data source's attributes to decide its ERP type in
	 * fetchAllCubesByErpType.
	 */
	static final String ORBITERPTYPE = "orbit-erp-type";

	/**
	 * Maps the DTO onto a new entity with English names and saves it once to get an id. It then
	 * asks the dimension builder for the dimensions and stores the returned map with a second
	 * save. If the builder throws, it is wrapped as FinanceCubeException after the first save has
	 * already happened, so no map is attached by this call.
	 */
	@Override
	public Long createFinanceCube(FinanceCubeDto financeCubeDto) throws FinanceCubeException {
		Long fCubeId = null;
		FinanceCube financeCube = new FinanceCube();
		financeCube.setName(new LocalizedString("en", financeCubeDto.getName()));
		financeCube.setDescription(new LocalizedString("en", financeCubeDto.getDescription()));
		// fetch the datasource
		SqlDataSource dataSource = sqlDataSourceRepository.getOne(financeCubeDto.getDataSourceId());
		financeCube.setDataSource(dataSource);
		// The source connection is optional here; without an id the cube's connection is left
		// unset.
		if (financeCubeDto.getSourceConnectionId() != null) {
			// fetch the datasource
			MetaObject sourceDataConnObj = metaObjectRepository.getOne(financeCubeDto.getSourceConnectionId());
			financeCube.setSourceDataConnection(sourceDataConnObj);
		}
		financeCube.setIsDrillDownEnabled(financeCubeDto.getIsDrillDownEnabled());
		// The balance count is kept only when drill-down is exactly TRUE; a null or FALSE flag
		// stores 0, e.g. drill-down null with noOfBal 5 stores 0.
		financeCube.setNoOfBal(Boolean.TRUE.equals(financeCube.getIsDrillDownEnabled()) ? financeCubeDto.getNoOfBal() : 0);
		financeCubeRepository.save(financeCube);
		fCubeId = financeCube.getId();
		LOGGER.info("Finance cube saved with id : {}", fCubeId);
		Map<String, String> cubeDimensions = null;
		try {
			cubeDimensions = financeCubeDimension.createFinanceCubeDimension(financeCube);
		}catch(FinanceCubeDimensionException e) {
			throw new FinanceCubeException("Cube dimension generation failed ",e);
		}
		
		financeCube.setProperty(CUBEDIMENSIONS, cubeDimensions);
		financeCubeRepository.save(financeCube);
		// The translator gets the new cube and a null old cube, which together with INSERT
		// describes a creation.
		EventContext eventContext = new FinanceCubeAuditTranslator(financeCube, null,AuditActionType.FINANCECUBE,"Finance Cube Created", AuditChangeType.INSERT).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(eventContext);
		auditEventRegister.register(builder);
		LOGGER.info("Finance Cube created successfully and cube id : {} ",fCubeId);
		return fCubeId;
	}

	/**
	 * The audit context is built from the loaded cube before its dimensions are dropped.
	 * Dimensions are dropped before the entity is deleted, so if dropping throws, the exception is
	 * wrapped and the entity row is not deleted. The audit event is registered only when the drop
	 * succeeds.
	 */
	@Override
	public void deleteFinanceCube(Long financeCubeId) throws FinanceCubeException {
		FinanceCube financeCube = financeCubeRepository.getOne(financeCubeId);
		try {
			EventContext eventContext = new FinanceCubeAuditTranslator(null, financeCube,AuditActionType.FINANCECUBE,"Finance cube deleted", AuditChangeType.DELETE).getContext();
			financeCubeDimension.deleteFinanceCubeDimension(financeCube);
			AuditEventBuilder builder = new AuditEventBuilder(eventContext);
			auditEventRegister.register(builder);
		} catch (FinanceCubeDimensionException e) {
			throw new FinanceCubeException("Dropping cube dimensions failed ",e);
		}
		financeCubeRepository.delete(financeCube);
		LOGGER.info("Deleted finance cube with id : {}", financeCubeId);

	}

	/**
	 * Loads the cube and copies it before any setter runs, so the audit event can compare old and
	 * new state. When the requested data source's name differs from the current one, the old
	 * dimensions are dropped, the fields are updated and saved, and dimensions are rebuilt for the
	 * new source. When the name matches, only the fields change and the existing dimension map
	 * stays. Unlike create, both branches look up the source connection id unconditionally.
	 */
	@Override
	public Long updateFinanceCube(FinanceCubeDto financeCubeDto) throws FinanceCubeException {
		FinanceCube financeCube = financeCubeRepository.getOne(financeCubeDto.getId());
		FinanceCube oldFinanceCube = new FinanceCube(financeCube);
		// fetch the datasource
		SqlDataSource dataSource = sqlDataSourceRepository.getOne(financeCubeDto.getDataSourceId());
		Long fCubeId = null;
		try {
			// The branch is chosen by comparing data source names, not ids, so two sources that
			// share a name count as unchanged.
			if (!financeCube.getDataSource().getName().equals(dataSource.getName())) {
				LOGGER.info("Finance Cube has different datasource");
				financeCubeDimension.deleteFinanceCubeDimension(financeCube);
				financeCube.setName(new LocalizedString("en", financeCubeDto.getName()));
				financeCube.setDescription(new LocalizedString("en", financeCubeDto.getDescription()));
				MetaObject sourceDataConnObj = metaObjectRepository.getOne(financeCubeDto.getSourceConnectionId());
				financeCube.setSourceDataConnection(sourceDataConnObj);
				financeCube.setDataSource(dataSource);
				financeCube.setIsDrillDownEnabled(financeCubeDto.getIsDrillDownEnabled());
				financeCube.setNoOfBal(Boolean.TRUE.equals(financeCube.getIsDrillDownEnabled()) ? financeCubeDto.getNoOfBal() : 0);
				financeCubeRepository.save(financeCube);
				// The builder runs after the save above, so it sees the cube's new data source and
				// flags.
				Map<String, String> cubeDimensions = financeCubeDimension.createFinanceCubeDimension(financeCube);
				financeCube=financeCubeRepository.getOne(financeCubeDto.getId());
				financeCube.setProperty(CUBEDIMENSIONS, cubeDimensions);
				financeCubeRepository.save(financeCube);
			} else {
				LOGGER.info("No change in cube datasource");
				financeCube.setName(new LocalizedString("en", financeCubeDto.getName()));
				financeCube.setDescription(new LocalizedString("en", financeCubeDto.getDescription()));
				MetaObject sourceDataConn = metaObjectRepository.getOne(financeCubeDto.getSourceConnectionId());
				financeCube.setSourceDataConnection(sourceDataConn);
				financeCube.setDataSource(dataSource);
				financeCube.setIsDrillDownEnabled(financeCubeDto.getIsDrillDownEnabled());
				financeCube.setNoOfBal(Boolean.TRUE.equals(financeCube.getIsDrillDownEnabled()) ? financeCubeDto.getNoOfBal() : 0);
				financeCubeRepository.save(financeCube);
			}
			// Both branches end here; the audit event pairs the updated cube with the copy taken
			// before the changes.
			EventContext eventContext = new FinanceCubeAuditTranslator(financeCube, oldFinanceCube,AuditActionType.FINANCECUBE,"Finance cube updated", AuditChangeType.UPDATE).getContext();
			AuditEventBuilder builder = new AuditEventBuilder(eventContext);
			auditEventRegister.register(builder);
			fCubeId = financeCube.getId();
			LOGGER.info("Finance Cube updated successfully with id : {}",fCubeId);
			return fCubeId;
		} catch (FinanceCubeDimensionException e) {
			throw new FinanceCubeException("Cube update failed ",e);
		}
	}

	/**
	 * The repository's list is returned as is, without the empty-list replacement used by the
	 * other listing methods.
	 */
	@Override
	public List<FinanceCubeDto> fetchAllCubesbyLoginUser(Long userId) throws FinanceCubeException {
		return financeCubeRepository.findByLoginUser(userId);
	}

	/**
	 * Starts from the cubes the user created, then walks every security entry of each logged-in
	 * role and adds any finance cube not yet in the list, with that entry's access as its
	 * permission. Because the id check runs against the growing list, a cube shared through two
	 * roles is added once, with the access of the first entry seen.
	 */
	@Override
	public List<FinanceCubeDto> fetchAllSharedCubes(Long userId) throws FinanceCubeException {
		LOGGER.info("Begins fetchAllSharedCubes");
		List<FinanceCubeDto> cubeDtoList = financeCubeRepository.findByLoginUser(userId);
		// A null or empty result is replaced with a new list, so the adds below always have a list
		// to work on.
		if (CollectionUtils.isEmpty(cubeDtoList)) {
			cubeDtoList = new ArrayList<>();
		}
		LOGGER.info("Finance cubes created by user : {}", cubeDtoList.size());
		Set<Role> userRoles = getLoggedInRoles();
		for (Role r : userRoles) {
			List<MetaObjectSecurity> secObjList = metaObjectSecurityRepository.findByRole(r);
			for (MetaObjectSecurity sec : secObjList) {
				// Security entries without a meta object cannot name a cube and are skipped.
				if (sec.getMetaObject() == null) {
					continue;
				}
				if (sec.getMetaObject().getObjType() == MetaObjectType.FINANCE_CUBE.getCode()) {
					Long cubeId = sec.getMetaObject().getId();
					// A cube already present, either created by the user or added through an
					// earlier role, is skipped.
					if (cubeDtoList.stream().filter(cubeDto -> cubeDto.getId().equals(cubeId))
							.count() > 0) {
						continue;
					} else {
						FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
						FinanceCubeDto financeCubeDto = new FinanceCubeDto();
						financeCubeDto.setId(financeCube.getId());
						financeCubeDto.setName(financeCube.getDefaultLocaleName());
						financeCubeDto.setDescription(financeCube.getDefaultLocaleDescription());
						financeCubeDto.setDataSourceId(financeCube.getDataSource().getId());
						financeCubeDto
								.setDataSourceName(financeCube.getDataSource().getName().getDefaultLocaleString());
						financeCubeDto.setPermission(sec.getAccess());
						financeCubeDto.setLastModifiedDate(financeCube.getLastModifiedDate());
						financeCubeDto.setSourceConnectionId(financeCube.getSourceDataConnection() != null
								? financeCube.getSourceDataConnection().getId()
								: null);
						// The owner login comes from the user recorded as the cube's creator.
						User user = userRepository.getOne(financeCube.getCreatedBy());
						financeCubeDto.setOwner(user.getLogin());
						cubeDtoList.add(financeCubeDto);
					}
				}
			}
		}
		LOGGER.info("Ends fetchAllSharedCubes with count : {}", cubeDtoList.size());
		return cubeDtoList;
	}

	/**
	 * Maps only the name and id of every cube, without owner, data source or permission details.
	 */
	@Override
	public List<FinanceCubeDto> fetchAllCubes() throws FinanceCubeException {
		List<FinanceCube> financeCubes = financeCubeRepository.findAll();
		return financeCubes.stream().map(fcube -> {
			FinanceCubeDto fcubeDto = new FinanceCubeDto();
			fcubeDto.setName(fcube.getName().getDefaultLocaleString());
			fcubeDto.setId(fcube.getId());
			return fcubeDto;
		}).collect(Collectors.toList());
	}

	@Override
	public Object getCubeLastRefreshedDateByCubeId(Long cubeId, String loadType) throws FinanceCubeException {
		LOGGER.info("Begins getting last refresh date for cubeId {} and loadType: {}", cubeId, loadType);
		FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
		return getLastRefreshDate(financeCube, loadType);
	}

	/**
	 * Scans all cubes for one whose default-locale name equals the given name. findAny means that
	 * if several cubes share a name, any one of them may be used. When none matches,
	 * FinanceCubeException is thrown instead of returning null.
	 */
	@Override
	public Object getCubeLastRefreshedDateByCubeName(String cubeName, String loadType) throws FinanceCubeException {
		LOGGER.info("Begins getting last refresh date for cube {} and loadType: {}", cubeName, loadType);
		List<FinanceCube> fCubes = financeCubeRepository.findAll();
		FinanceCube financeCube = fCubes.stream().filter(c -> c.getDefaultLocaleName().equals(cubeName)).findAny()
				.orElse(null);
		if (financeCube == null) {
			throw new FinanceCubeException("Invalid Finance cube specified !!!!!!!!!!!");
		}
		return getLastRefreshDate(financeCube, loadType);
	}
	
	/**
	 * Opens a JDBC manager on the cube's own data source and reads the extract history table name
	 * from the cube's dimension map. It then selects the latest created_date for the given load
	 * type. The value comes back as a string in day-month-year and 24-hour time form, or null when
	 * the query returns no row or no date.
	 */
	private Object getLastRefreshDate(FinanceCube financeCube, String loadType) throws FinanceCubeException {
		Object result = null;
		ICubeDataSourceManager cubeDataSourceManager = null;
		// The map is present only for cubes whose dimensions were built by create or update.
		Map<String, String> cubeDimensionsMap = (Map<String, String>) financeCube.getProperty(CUBEDIMENSIONS);
		DataSource ds;
		try {
			ds = cpmHelper.getCubeDataSource(financeCube);
		} catch (OrbitConnectionPoolCreationException e) {
			throw new FinanceCubeException("Error while getting finance cube datasource connection pool",e);
		}
		cubeDataSourceManager = new CubeJdbcDatasourceManager(ds);
		String extractTableName=cubeDimensionsMap.get(CubeDimensionEnum.EXTRACTHISTORY.toString());
		// The load type is bound as a query parameter, and the column alias matches the key read
		// from the first row below.
		String query = "select max(created_date) as lastRefreshedDate from "+extractTableName+" where load_type = ?";
		LOGGER.info("Extract table query : {}", query);
		try {
			List<Map<String, Object>> queryRs = cubeDataSourceManager.executeQuery(query, loadType);
			if (queryRs != null && !queryRs.isEmpty() && queryRs.get(0) != null) {
				result = queryRs.get(0).get("lastRefreshedDate");
				if (result != null) {
					// The column value is cast to Timestamp. java.sql.Date keeps the full
					// millisecond value, so the formatter still prints the time part.
					Timestamp ts = (Timestamp) result;
					result = new Date(ts.getTime());
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
					result = sdf.format(result);
				}
				return result;
			}
		} catch (CubeDataSourceManagerException e) {
			// Only the message of the cause is carried into the new exception.
			throw new FinanceCubeException("Error while fetching last refresh date : "+e.getMessage());
		}
		return result;
	}
	
	/**
	 * Turns the stored dimension map into DTOs, skipping keys that begin with UNQ, INDX or
	 * EXTRACT; the last prefix also covers the extract history entry read by getLastRefreshDate.
	 * The list order follows the map's iteration order.
	 */
	@Override
	public List<CubeDimensionDto> fetchFinanceCubeDimensions(Long cubeId) {
		LOGGER.info("Fetching cube dimensions for the cube id : {}", cubeId);
		FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
		Map<String, String> cubeDimensionMap = (Map<String, String>) financeCube.getProperty(CUBEDIMENSIONS);
		List<CubeDimensionDto> dimensionList = new ArrayList<>();
		cubeDimensionMap.forEach((dimName, dimValue) -> {
			if (dimName.startsWith("UNQ") || dimName.startsWith("INDX") || dimName.startsWith("EXTRACT")) {
				// Returning from the lambda skips only this entry, not the rest of the map.
				return;
			}
			CubeDimensionDto dimensionDto = new CubeDimensionDto();
			dimensionDto.setDimensionName(dimName);
			dimensionDto.setDimensionValue(dimValue);
			dimensionList.add(dimensionDto);
		});

		return dimensionList;
	}

	/**
	 * Keeps only those of the user's cubes whose source connection has the requested ERP type;
	 * erpType must not be null, since equals is called on it. Cubes without a source connection
	 * are skipped.
	 */
	@Override
	public List<FinanceCubeDto> fetchAllCubesByErpType(Long userId, String erpType) throws FinanceCubeException {
		LOGGER.info("Begins fetching cubes by erptype : {}", erpType);
		List<FinanceCubeDto> cubeDtoList = financeCubeRepository.findByLoginUser(userId);
		if (CollectionUtils.isEmpty(cubeDtoList)) {
			cubeDtoList = new ArrayList<>();
		}
		LOGGER.info("Finance cubes created by user : {}", cubeDtoList.size());
		String cubeErpType = null;
		List<FinanceCubeDto> filteredCubeList = new ArrayList<>();
		for (FinanceCubeDto finCubeDto : cubeDtoList) {
			// The entity is reloaded for each DTO because its source connection and data source
			// details are needed below.
			FinanceCube financeCube = financeCubeRepository.getOne(finCubeDto.getId());

			MetaObject sourceDataConnection = financeCube.getSourceDataConnection();
			if (sourceDataConnection == null) {
				continue;
			}

			CloudDataSourceType cloudDataSourceType = null;

			// A cloud data source with the connection's id takes priority; its type name becomes
			// the ERP type. Otherwise the id is read as a SQL data source, where the attribute
			// yields the NETSUITE type name, or "EBS", or leaves the ERP type unset.
			if (cloudDataSourceRepository.existsById(sourceDataConnection.getId())) {
				cloudDataSourceType = cloudDataSourceRepository.getOne(sourceDataConnection.getId())
						.getDataSourceType();
				cubeErpType = cloudDataSourceType.getName();
			} else {
				SqlDataSource sqlDataSource = sqlDataSourceRepository.getOne(sourceDataConnection.getId());
				Map<String, Object> dbAttributes = sqlDataSource.getAttrs();
				if (dbAttributes.get(ORBITERPTYPE) != null
						&& "NETSUITE".equals(dbAttributes.get(ORBITERPTYPE))) {
					cloudDataSourceType = CloudDataSourceType.NETSUITE;
					cubeErpType = cloudDataSourceType.getName();
				} else if (dbAttributes.get(ORBITERPTYPE) != null && "EBS".equals(dbAttributes.get(ORBITERPTYPE))) {
					cubeErpType = "EBS";
				}
			}

			if (!erpType.equals(cubeErpType)) {
				continue;
			}
			FinanceCubeDto financeCubeDto = new FinanceCubeDto();
			financeCubeDto.setId(financeCube.getId());
			financeCubeDto.setName(financeCube.getDefaultLocaleName());
			financeCubeDto.setDescription(financeCube.getDefaultLocaleDescription());
			financeCubeDto.setDataSourceId(financeCube.getDataSource().getId());
			financeCubeDto.setDataSourceName(financeCube.getDataSource().getName().getDefaultLocaleString());
			financeCubeDto.setLastModifiedDate(financeCube.getLastModifiedDate());
			financeCubeDto.setSourceConnectionId(
					financeCube.getSourceDataConnection() != null ? financeCube.getSourceDataConnection().getId()
							: null);
			// As in fetchAllSharedCubes, the owner is the login of the user recorded as the cube's
			// creator.
			User user = userRepository.getOne(financeCube.getCreatedBy());
			financeCubeDto.setOwner(user.getLogin());
			filteredCubeList.add(financeCubeDto);
			// The type is cleared after a match so the next cube starts without it.
			cubeErpType = null;
		}
		LOGGER.info("Ends fetchAllCubesByErpType with count : {}", filteredCubeList.size());
		return filteredCubeList;
	}

}
