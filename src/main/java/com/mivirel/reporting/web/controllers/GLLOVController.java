/*
 * Builds the segment list for a GL value picker: a role and a business object are passed in, the
 * role is checked against the logged-in user, and a pooled connection to the business object's
 * physical-model data source is opened. On that one connection, a stored procedure first sets up
 * the security session from the role's additional info. The ledger query then picks the segment
 * separator and flex structure, and each segment row triggers its own flex-value query. Statements
 * and result sets are closed at each level, and any failure reaches the caller as
 * OrbitQueryExecutionException.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * GL LOV controller to populate format wise values. Each segment is returned
 * in order together with the segment seperator.
 */
@Controller("GLLOVController")
public class GLLOVController {

	private static final Logger logger = LoggerFactory.getLogger(GLLOVController.class);
	private static final String RESPONSIBILITY_ID = "RESPONSIBILITY_ID";
	private static final String USER_NAME = "USER_NAME";
	/**
	 * Takes the responsibility id as its only parameter; only the first row it returns is read,
	 * giving the separator, flex number and flex code.
	 */
	private static final String GL_LEDGERS_SQL = "select SEG_DELI as SEG_DELI,ID_FLEX_NUM as ID_FLEX_NUM,ID_FLEX_CODE as ID_FLEX_CODE from  table (orbit_gl_security_pkg.pipelined_coa(?))";

	/**
	 * Binds flex number, then flex code, in that order, and leaves out the row whose application
	 * column is LEDGER_SEGMENT; only SEGMENT_NAME, SEGMENT_NUM and FLEX_VALUE_SET_ID are read from
	 * the result.
	 */
	private static final String GL_SEGMENTS_SQL = "SELECT G.APPLICATION_ID,          G.SEGMENT_NAME,          G.SEGMENT_NUM,          G.ENABLED_FLAG,          G.REQUIRED_FLAG,          G.DISPLAY_FLAG,"
			+ "G.DISPLAY_SIZE,          G.SECURITY_ENABLED_FLAG,          G.FLEX_VALUE_SET_ID,          G.RANGE_CODE,          G.DEFAULT_TYPE,          G.DEFAULT_VALUE, G.RUNTIME_PROPERTY_FUNCTION,   G.ADDITIONAL_WHERE_CLAUSE,          NULL seg_low,          NULL seg_high,"
			+ "RPAD ('0', g.display_size, '0') default_seg_low,          RPAD ('Z', g.display_size, 'Z') default_seg_high,          ROW_NUMBER ()          "
			+ "OVER (PARTITION BY id_flex_code, id_flex_num       ORDER BY g.ID_FLEX_NUM, g.SEGMENT_NUM)             row_id     FROM apps.fnd_id_flex_segments g    WHERE id_flex_num = ? AND id_flex_code=? "
			+ "   AND g.APPLICATION_COLUMN_NAME !='LEDGER_SEGMENT'";

	/**
	 * Binds one value set id; rows are limited to the session language and sorted by flex_value,
	 * and that is the order in which values reach the picker.
	 */
	private static final String GL_FLEX_VALUES_SQL = "SELECT flex_value as FLEX_VALUE_MEANING,       NVL (T.DESCRIPTION, T.FLEX_VALUE_MEANING) DESCRIPTION,"
			+ "T.FLEX_VALUE_id,B.flex_value_set_id  " + "FROM APPS.FND_FLEX_VALUES_TL T, APPS.FND_FLEX_VALUES B    "
			+ "WHERE B.FLEX_VALUE_ID = T.FLEX_VALUE_ID   "
			+ "   AND T.LANGUAGE = USERENV ('LANG') AND B.flex_value_set_id=? "
			+ "           ORDER BY flex_value";

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private RoleRepository roleRepository;
	
	@Autowired
	private AuthorityHelper authorityHelper;
	
	/**
	 * Calls the security-initialization procedure with eight parameters. Slot 1 is the logged-in
	 * user's auth id, or SQL NULL when there is none. Slots 2 to 4 take the responsibility,
	 * application and security group ids from the role's additional info. Slot 6 is the resolved
	 * user name, and slots 5, 7 and 8 are NULL. The three ids are cast to Long and unboxed, so a
	 * missing or differently typed entry fails here. Every failure is logged and rethrown as
	 * OrbitQueryExecutionException, and the statement is closed either way.
	 */
	private void initializeOracleApps(Connection conn, HashMap<String, Object> additionalInfo) throws OrbitQueryExecutionException {

		// Should double check this ? Should apps be initialized if
		// USER_DATASOURCE auth required ?
		CallableStatement cstmt = null;
		try {
			logger.debug("GL LOV security parameters");
			logger.debug("-----------------------------------");
			logger.debug("USER_ID=>{}", SecurityUtils.loggedInUser().getAuthUserId());
			logger.debug("RESPONSIBILITY_ID=>{}", additionalInfo.get(RESPONSIBILITY_ID));
			logger.debug("APPLICATION_ID=>{}", additionalInfo.get("APPLICATION_ID"));
			logger.debug("SECURITY_GROUP_ID=>{}", additionalInfo.get("SECURITY_GROUP_ID"));
			logger.debug("USER_NAME=>{}", SecurityUtils.getCurrentLogin());
			logger.debug("Started GL LOV apps initialize procedure procedure");
			cstmt = conn.prepareCall("{call apps.orbit_security_pkg.intialize_apps_security(?,?,?,?,?,?,?,?) }");

			if (SecurityUtils.loggedInUser().getAuthUserId() != null) {
				cstmt.setLong(1, SecurityUtils.loggedInUser().getAuthUserId());
			} else {
				cstmt.setNull(1, Types.BIGINT);
			}

			cstmt.setLong(2, (Long) additionalInfo.get(RESPONSIBILITY_ID));
			cstmt.setLong(3, (Long) additionalInfo.get("APPLICATION_ID"));
			cstmt.setLong(4, (Long) additionalInfo.get("SECURITY_GROUP_ID"));
			cstmt.setNull(5, Types.VARCHAR);
			cstmt.setString(6, getUserName(additionalInfo));
			cstmt.setNull(7, Types.VARCHAR);
			cstmt.setNull(8, Types.VARCHAR);

			cstmt.execute();
			logger.debug("GL LOV apps initialize procedure executed successfully.");
		} catch (Exception e) {
			logger.error("Failed apps initializatin for GL LOV", e);
			throw new OrbitQueryExecutionException("Failed apps initializatin for GL LOV");
		} finally {
			DbUtils.closeQuietly(cstmt);

		}

	}

	/**
	 * Prefers a non-blank USER_NAME entry in the map and otherwise falls back to the current
	 * login; for example, a map holding USER_NAME as a blank string still yields the current
	 * login.
	 */
	protected String getUserName(Map<String, Object> extraParams) {
		String userName = SecurityUtils.getCurrentLogin();
		if (extraParams.containsKey(USER_NAME))
			userName = (String) extraParams.get(USER_NAME);
		if (StringUtils.isBlank(userName))
			userName = SecurityUtils.getCurrentLogin();
		return userName;
	}

	/**
	 * Loads segments and each segment's values based on role assigned for the user.
	 * We also send segment seperator based on the role. Each segment can have flex
	 * values.
	 */
	@ExtDirectMethod
	public Map<String, Object> loadGLlovSegments(Long roleId, Long businessObjectId) throws OrbitQueryExecutionException, UnAuthorizedOrbitActionException {
		String segSeperator = null;
		Long flexNumber = null;
		String flexCode = null;

		Map<String, Object> resutMap = new HashMap<String, Object>();
		// TODO: add validation that the user has security on the logical model.
		Category businessObject = (Category) metaObjectRepository.getOne(businessObjectId);

		// The business object's parent is cast to LogicalModel and its physical model to
		// SqlPhysicalModel; that model's data source is where every later query in this call runs.
		LogicalModel lm = (LogicalModel) businessObject.getParent();

		SqlPhysicalModel pm = (SqlPhysicalModel) lm.getPhysicalModel();

		Role role = roleRepository.getOne(roleId);
		User user = SecurityUtils.loggedInUser();
		// The role counts as held when it is assigned to the user directly or to any of the user's
		// groups; otherwise the call stops before any connection is opened.
		if (!user.getRoles().contains(role) && user.getGroups().stream().noneMatch(g -> g.getRoles().contains(role))) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}

		// A cast does not copy, so the USER_NAME entry put below is written into the very map
		// returned by getAdditionalInfo.
		HashMap<String, Object> additionalInfo = (HashMap<String, Object>) role.getAdditionalInfo();

		Long responsibilityId = (Long) additionalInfo.get(RESPONSIBILITY_ID);

		logger.debug("RESPONSIBILITY_ID=>{}", responsibilityId);

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = userDataSourceManager.getPooledConnection(pm.getDatasource());
			// The user name is resolved for this data source and stored before initialization,
			// because initializeOracleApps reads it back through getUserName.
			additionalInfo.put(USER_NAME, populateAuthorityUserName(pm.getDatasource().getId()));
			// Initialization runs on the same connection before the ledger query, so the later
			// queries run in the session it sets up.
			initializeOracleApps(conn, additionalInfo);

			pstmt = conn.prepareStatement(GL_LEDGERS_SQL);
			pstmt.setLong(1, responsibilityId);
			rs = pstmt.executeQuery();
			// Only the first ledger row is used; when there is none, the map is returned empty,
			// with neither SEGMENTS nor SEGMENT_SEPERATOR.
			if (rs.next()) {
				segSeperator = rs.getString("SEG_DELI");
				flexNumber = rs.getLong("ID_FLEX_NUM");
				flexCode = rs.getString("ID_FLEX_CODE");
				logger.debug("flexNumber=>{}, flexCode=>{}", flexNumber, flexCode);
				resutMap.put("SEGMENTS", getSegmentsByFlexParams(conn,flexNumber,flexCode));
				resutMap.put("SEGMENT_SEPERATOR", segSeperator);
				logger.debug("Returning segments=>{}", resutMap.size());
			}

		} catch (Exception ex) {
			// Errors from the nested segment and flex-value loads arrive here as
			// IllegalStateException and are rethrown, like every other failure, as
			// OrbitQueryExecutionException.
			logger.error("Exception while executing ledger sql=>{}", GL_LEDGERS_SQL, ex);
			throw new OrbitQueryExecutionException("Failed to load GL LOV segments");
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(pstmt);
			DbUtils.closeQuietly(conn);
		}

		return resutMap;
	}

	/**
	 * Builds one GlLOVSegment per segment row, using SEGMENT_NUM as its id, and runs a separate
	 * flex-value query on the same open connection for each row, so a structure with five segments
	 * costs six queries. Failures are wrapped in IllegalStateException. Only the statement and
	 * result set are closed here, because the caller owns the connection.
	 */
	private List<GlLOVSegment> getSegmentsByFlexParams(Connection conn,Long flexNumber,String flexCode) {
		List<GlLOVSegment> glllovSegments = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			logger.debug("applying formats to sql : GL_SEGMENTS_SQL ,ccid : {},cccode : {}", flexNumber,flexCode);
			pstmt = conn.prepareStatement(GL_SEGMENTS_SQL);
			pstmt.setLong(1, flexNumber);
			pstmt.setString(2, flexCode);
			rs = pstmt.executeQuery();
			glllovSegments = new ArrayList<GlLOVSegment>();
			while (rs.next()) {
				GlLOVSegment temp = new GlLOVSegment();
				// getLong returns 0 for a SQL NULL value set id, and that 0 is then bound into the
				// flex-value query.
				Long segId = rs.getLong("FLEX_VALUE_SET_ID");
				temp.setSegmentName(rs.getString("SEGMENT_NAME"));
				temp.setId(rs.getLong("SEGMENT_NUM"));
				temp.setFlexValues(getflexValues(segId,conn));
				glllovSegments.add(temp);
			}

		} catch (Exception ex) {
			logger.error("Exception while executing get segments sql{}", GL_SEGMENTS_SQL, ex);
			throw new IllegalStateException("Failed to load GL segments", ex);
		} finally {

			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(pstmt);
		}
		return glllovSegments;
	}

	/**
	 * Collects the distinct flex values in the order the query sorts them, keeping the first
	 * occurrence; for example, rows 100, 200, 200 yield [100, 200]. The indexOf check scans the
	 * list on every row, so the cost grows with the square of the row count.
	 */
	private List<String> getflexValues(Long segmentId,Connection conn) {

		logger.debug("Getting flex values for segment : {}", segmentId);
		List<String> lowVals = new ArrayList<>();
		String flexvalue = null;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(GL_FLEX_VALUES_SQL);
			pstmt.setLong(1, segmentId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				flexvalue = rs.getString("FLEX_VALUE_MEANING");
				if (lowVals.indexOf(flexvalue) == -1) {
					lowVals.add(flexvalue);
				}

			}
		} catch (Exception ex) {
			logger.error("Exception while executing get flex values sql{}", GL_FLEX_VALUES_SQL, ex);
			throw new IllegalStateException("Failed to load GL flex values", ex);
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(pstmt);
		}
		return lowVals;
	}
	
	/**
	 * Uses the current login unless the data source id is positive, in which case the helper maps
	 * the login to a user name for that data source, with null as its second argument; a null,
	 * zero or negative id keeps the login.
	 */
	private String populateAuthorityUserName(final Long sqlDataSourceId) {
		String userName = SecurityUtils.getCurrentLogin();
		if (sqlDataSourceId != null && sqlDataSourceId > 0L) {
			logger.debug("Recieved datasource id {}", sqlDataSourceId);
			userName = authorityHelper.getAuthorizationUsernameFromADUsernamePoolByDatasource(SecurityUtils.getCurrentLogin(), null,
					sqlDataSourceId);
		}
		return userName;
	}

	/**
	 * Serializable bean returned in the SEGMENTS list, holding a segment's number, name and flex
	 * values.
	 */
	public static class GlLOVSegment implements Serializable {

		private static final long serialVersionUID = 1L;
		private Long id;
		private String segmentName;
		private List<String> flexValues;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getSegmentName() {
			return segmentName;
		}

		public void setSegmentName(String segmentName) {
			this.segmentName = segmentName;
		}

		public List<String> getFlexValues() {
			return flexValues;
		}

		public void setFlexValues(List<String> flexValues) {
			this.flexValues = flexValues;
		}

	}

}
