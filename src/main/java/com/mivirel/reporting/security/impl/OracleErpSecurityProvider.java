/*
 * Implements the security provider contract against an ERP database reached through a JDBC
 * Connection that is passed in as an Object. authenticate checks either a numeric session token or
 * a user name and password by calling a database function that must return 'Y'. getUserNames lists
 * active user names that match a pattern, and getUsers loads user details in batches of 999 names
 * through partitionList and getUsersBatch. getRoles turns each active responsibility assignment of
 * one user into a role. authenticate, getUserNames and getUsers (for a non-empty list) first log
 * the latest security patch entry on the same connection, while getRoles does so only at trace
 * level. Statements and result sets are closed here, but the connection never is.
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.AuthorityUser;
import com.mivirel.reporting.security.ISecurityProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring bean named OracleErp.
 */
@Component(value = "OracleErp")
public class OracleErpSecurityProvider implements ISecurityProvider {

    private final Logger logger = LoggerFactory.getLogger(OracleErpSecurityProvider.class);

    /**
     * Binds one numeric session token and reads the function's verdict from the column auth_check.
     */
    private static final String ORACLE_SESSION_VALIDATION_SQL = "SELECT orbit_ebs_auth.validate_session(?) auth_check FROM dual";
    private static final String ORACLE_LOGIN_SQL = "SELECT orbit_ebs_auth.validate_login(?,?) auth_check FROM dual";
    /**
     * Matches case-insensitively with LIKE, drops users whose end_date has passed, and sorts by
     * upper-cased name.
     */
    private static final String GET_USERS_SQL = "SELECT user_name from fnd_user WHERE upper(user_name) like upper(?) AND (end_date IS NULL OR end_date >= SYSDATE) ORDER by upper(user_name)";
    /**
     * Returns one row per distinct active responsibility assignment of the user, whose name is
     * matched case-insensitively. A null security group becomes 0, translated names use the
     * session language, and ROWNUM = 1 keeps a single translation in each subquery.
     */
    private static final String GET_ROLES_SQL ="  SELECT fr.responsibility_id,\r\n" + 
    		"         fu.user_id,\r\n" + 
    		"         fr.application_id,\r\n" + 
    		"         frt.responsibility_name,\r\n" + 
    		"         NVL (furg.security_group_id, 0) security_group_id,\r\n" + 
    		"         fr.responsibility_key,\r\n" + 
    		"         (SELECT application_name\r\n" + 
    		"            FROM fnd_application_tl fatl\r\n" + 
    		"           WHERE     fatl.application_id = fr.application_id\r\n" + 
    		"                 AND fatl.language = USERENV ('LANG')\r\n" + 
    		"                 AND ROWNUM = 1)\r\n" + 
    		"            application_name,\r\n" + 
    		"         (SELECT fatl.security_group_name\r\n" + 
    		"            FROM fnd_security_groups_tl fatl\r\n" + 
    		"           WHERE     fatl.security_group_id = NVL (furg.security_group_id, 0)\r\n" + 
    		"                 AND fatl.language = USERENV ('LANG')\r\n" + 
    		"                 AND ROWNUM = 1)\r\n" + 
    		"            security_group_name\r\n" + 
    		"    FROM fnd_user            fu,\r\n" + 
    		"         fnd_responsibility  fr,\r\n" + 
    		"         fnd_responsibility_tl frt,\r\n" + 
    		"         (SELECT DISTINCT security_group_id,\r\n" + 
    		"                          responsibility_id,\r\n" + 
    		"                          user_id,\r\n" + 
    		"                          responsibility_application_id,\r\n" + 
    		"                          start_date,\r\n" + 
    		"                          end_date\r\n" + 
    		"            FROM fnd_user_resp_groups) furg\r\n" + 
    		"   WHERE     fu.user_id = furg.user_id\r\n" + 
    		"         AND fr.responsibility_id = frt.responsibility_id\r\n" + 
    		"         AND furg.responsibility_id = fr.responsibility_id\r\n" + 
    		"         AND fr.application_id = furg.responsibility_application_id\r\n" + 
    		"         AND fr.APPLICATION_ID = frt.APPLICATION_ID\r\n" + 
    		"         AND upper(fu.user_name) = upper(?)\r\n" + 
    		"         AND SYSDATE BETWEEN fr.start_date AND NVL (fr.end_date, SYSDATE)\r\n" + 
    		"         AND SYSDATE BETWEEN furg.start_date AND NVL (furg.end_date, SYSDATE)\r\n" + 
    		"         AND frt.LANGUAGE = USERENV ('LANG')\r\n" + 
    		"ORDER BY UPPER (frt.responsibility_name)";
    /**
     * Deliberately ends with an open "in(" so that getUsersBatch can append one placeholder per
     * name and the closing parenthesis. People rows are outer-joined only where they are effective
     * today, and email and first name fall back to the user's own email and user name.
     */
    private static final String USER_IMPORT_QUERY = "SELECT fu.USER_ID, fu.USER_NAME, nvl(papf.EMAIL_ADDRESS, fu.EMAIL_ADDRESS) AS EMAIL_ADDRESS, nvl(papf.first_name,fu.user_name) as first_name,papf.last_name from fnd_user fu,(select person_id,first_name,last_name,EMAIL_ADDRESS from per_all_people_f where trunc(sysdate) between effective_start_date and effective_end_date) papf where fu.employee_id = papf.person_id(+) AND (fu.end_date IS NULL OR fu.end_date >= SYSDATE) AND fu.USER_NAME in(";
    /**
     * Picks the single newest row, by create_date, whose patch_number starts with orb_sec.
     */
    private static final String SEC_PATCH_VERSION = "select patch_number from (select patch_number from rx_install_log where patch_number like 'orb_sec%' order by create_date desc) where ROWNUM = 1";


    @Override
    public void authenticate(Object con, Map<String, Object> parameters) throws BadCredentialsException, OrbitAuthenticationFailedException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Throws ClassCastException if the caller passes anything other than a
        // java.sql.Connection.
        Connection conn = (Connection) con;

        try {
            logger.info("Authnicating user on EBS, security patch: {}", getSecPatchVersion(conn));

            //set auth query based on auth type
            if(StringUtils.isNotBlank((String)parameters.get("AUTHENTICATE_TOKEN"))){
                logger.info("Authenicating EBS user with token");
                // Token path, taken whenever AUTHENTICATE_TOKEN is non-blank; user name and
                // password are then ignored.
                pstmt = conn.prepareStatement(ORACLE_SESSION_VALIDATION_SQL);
                // A non-numeric token such as "abc" throws NumberFormatException, which the catch
                // below reports as an invalid session token.
                pstmt.setLong(1, Long.parseLong((String)parameters.get("AUTHENTICATE_TOKEN")));

            }else{
                logger.info("Authenicating EBS user : {}", parameters.get("AUTHENTICATE_USER_NAME"));
                // Password path, used when the token is null, empty or whitespace.
                pstmt = conn.prepareStatement(ORACLE_LOGIN_SQL);
                pstmt.setString(1, (String)parameters.get("AUTHENTICATE_USER_NAME"));
                pstmt.setString(2, (String)parameters.get("AUTHENTICATE_PASSWORD"));
            }

            rs = pstmt.executeQuery();
            // Selecting from dual yields exactly one row holding the function result.
            rs.next();
            logger.debug("procedure call completed {}", rs.getString("auth_check"));
            // Anything other than exactly "Y", including null or "y", is treated as rejected
            // credentials.
            if(!"Y".equals(rs.getString("auth_check"))){
                throw new BadCredentialsException("Invalid username/password");
            }
        }
        catch(SQLException ee){
            logger.error(ee.toString(),ee);
            // Database failures become OrbitAuthenticationFailedException, so callers can tell a
            // system error apart from wrong credentials.
            throw new OrbitAuthenticationFailedException(ee);
        }
        catch(NumberFormatException ne){
            throw new BadCredentialsException("Invalid session token", ne);
        }
        finally {

            // closeQuietly accepts null and swallows close errors, so cleanup still runs when
            // prepareStatement failed before rs or pstmt was assigned.
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pstmt);
        }
    }
    
    @Override
    public List<String> getUserNames(Object conn, String likeUserName,Map<String,Object> parameters) {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> userNames = new ArrayList<String>();

        try {
            logger.info("Getting usernames from EBS, security patch: {}", getSecPatchVersion(conn));
            // A blank filter becomes "%" and matches every active user; "ann" becomes "%ann%" and
            // matches it anywhere in the name, in any case.
            String uName = "%";
            if(StringUtils.isNotBlank(likeUserName)) {
                uName = "%" + likeUserName + "%";
            }
            pstmt = ((Connection)conn).prepareStatement(GET_USERS_SQL);
            pstmt.setString(1 , uName);

            rs = pstmt.executeQuery();

            while (rs.next()) {

                userNames.add(rs.getString("user_name"));
            }

            // The finally block below still closes the result set and statement after this return.
            return userNames;

        }
        catch(SQLException ee){
            logger.error(ee.toString(),ee);
            // SQL errors are rethrown unchecked because the interface method declares no checked
            // exceptions.
            throw new RuntimeException(ee);

        }
        finally {

            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pstmt);

        }

    }

    @Override
    public List<AuthorityUser> getUsers(Object conn, List<String> userNames,Map<String,Object> parameters) {
    	// Null or empty input returns null rather than an empty list, and skips the patch-version
    	// query.
    	if(userNames == null || userNames.isEmpty()) return null;
    	logger.info("Getting users from EBS, security patch: {}", getSecPatchVersion(conn));
        List<AuthorityUser> users = new ArrayList<>();
        if(userNames.size() > 0) {
        	// query users in batches of 999 names per IN list
        	List<String> userNameBatch[] = partitionList(userNames, 999);
        	// Results are appended batch by batch, so the output follows the input order of the
        	// batches.
        	for(int i = 0;i < userNameBatch.length;i++) {
        		 users.addAll(getUsersBatch(conn, userNameBatch[i]));
        	}
        }
       
        return users;
    }
    
    /**
     * Splits the list into ceil(size / n) independent copies. For example, 2000 names with n = 999
     * give m = 2 plus 1 for the remainder, so m = 3, and the slices are [0,999), [999,1998) and
     * [1998,2000). An empty list gives a zero-length array.
     */
    public List<String>[] partitionList(List<String> list,int n){
    	int size = list.size();
    	int m = size / n;
    	if(size % n != 0) {
    		m += 1;
    	}
    	List<String>[] partition = new ArrayList[m];
    	for (int i = 0; i < m; i++) {
			int fromIndex = (i * n);
			// The last slice is capped at size so that subList never runs past the end.
			int toIndex = i * n + n < size ? i * n + n:size;
			partition[i] = new ArrayList<String>(list.subList(fromIndex, toIndex));
		}
    	return partition;
    }

    private List<AuthorityUser> getUsersBatch(Object conn, List<String> userNames) {
        List<AuthorityUser> users = new ArrayList<>();
        StringBuilder sql = new StringBuilder(USER_IMPORT_QUERY);
        // Appends "?" for the first name and ", ?" for each later one, so three names produce "?,
        // ?, ?".
        for(int i=0;i<userNames.size();i++) {
            if(i > 0) {
                sql.append(", ?");
            }else {
                sql.append("?");
            }
        }
        sql.append(")");
        String sqlStr = sql.toString();
        logger.debug("sqlStr=>{}",sqlStr);
        try (PreparedStatement pstmt = ((Connection) conn).prepareStatement(sqlStr)) {
            // JDBC parameter indexes start at 1 and must follow the order of the placeholders
            // built above.
            int i = 1;
            for(String userName : userNames) {
                // The IN list compares names exactly, unlike the upper() matching in the other
                // queries, so a name must match the stored case to be found.
                pstmt.setString(i, userName);
                i++;
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                while ((rs.next())) {
                    AuthorityUser user = new AuthorityUser();
                    String userName = rs.getString("user_name");
                    user.setLogin(userName);
                    user.setFirstName(rs.getString("first_name"));
                    user.setLastName(rs.getString("last_name"));
                    // Every imported user is marked activated, because the query already excludes
                    // users with a past end_date.
                    user.setActivated(true);
                    user.setEmail(rs.getString("EMAIL_ADDRESS"));
                    // getLong returns 0 for a SQL NULL.
                    Long authUserId = rs.getLong("USER_ID");
                    user.setAuthUserId(authUserId);
                    logger.debug("In getUsers method, AuthorityUser is {}", user);
                    users.add(user);

                }
            }
        }
        catch(SQLException ee){
            logger.error(ee.toString(),ee);
            throw new RuntimeException(ee);
        }
        return users;
    }

    @Override
    public List<AuthorityRole> getRoles(Object conn,Object userName,Map<String,Object> parameters) {
        List<AuthorityRole> authorityRoles = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            if (logger.isTraceEnabled()) {
            	logger.trace("Getting roles from EBS, security patch: {}", getSecPatchVersion(conn));
            	
            }
            pstmt = ((Connection)conn).prepareStatement(GET_ROLES_SQL);
            // The user name is cast to String, so callers must pass a String here.
            pstmt.setString(1, (String)userName);

            rs = pstmt.executeQuery();
            // Counts how many rows share each display name, so that repeated names can be made
            // distinct.
            Map<String,Integer> rolesMap = new HashMap<String,Integer>();
            while (rs.next()) {
                AuthorityRole role = new AuthorityRole();
                // Builds a key from four parts joined by "~~~", for example
                // "50~~~101~~~0~~~SOME_KEY" for responsibility 50, application 101 and the default
                // security group.
                role.setAuthRoleKey( rs.getLong("responsibility_id") +
                        "~~~" + rs.getLong("application_id") +
                        "~~~" + rs.getLong("security_group_id") +
                        "~~~" + rs.getString("responsibility_key"));

                // The display name is the responsibility name followed by the security group name
                // in parentheses.
                String roleName = rs.getString("responsibility_name") + "(" + rs.getString("security_group_name") + ")";
                
                
                // The first row with a given name keeps it unchanged; later rows become
                // "Name(Group)-2", "Name(Group)-3" and so on, because the counter is incremented
                // before the suffix is read.
                if(rolesMap.containsKey(roleName)) {
                	rolesMap.put(roleName, rolesMap.get(roleName)+1);
                	roleName = roleName + "-" + rolesMap.get(roleName);
                }else {
                	rolesMap.put(roleName, new Integer(1));
                }
                role.setName(roleName);
                // The description uses the undeduplicated name and adds the application name
                // before "=>" and the security group name.
                role.setDescription(rs.getString("responsibility_name") + "(" + rs.getString("application_name")+"=>"+rs.getString("security_group_name") + ")");

                // The raw ids and names are also stored separately so that later code does not
                // have to parse the joined key.
                role.getAdditionalInfo().put("RESPONSIBILITY_ID", rs.getLong("responsibility_id"));
                role.getAdditionalInfo().put("RESPONSIBILITY_NAME",rs.getString("responsibility_name"));
                role.getAdditionalInfo().put("RESPONSIBILITY_KEY",rs.getString("responsibility_key"));
                role.getAdditionalInfo().put("APPLICATION_ID",rs.getLong("application_id"));
                role.getAdditionalInfo().put("APPLICATION_NAME",rs.getString("application_name"));
                role.getAdditionalInfo().put("SECURITY_GROUP_ID",rs.getLong("security_group_id"));
                role.getAdditionalInfo().put("SECURITY_GROUP_NAME",rs.getString("security_group_name"));

                authorityRoles.add(role);
            }
            return authorityRoles;

        }
        catch(SQLException ee){
            logger.error(ee.toString(),ee);
            throw new RuntimeException(ee);

        }
        finally {

            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pstmt);

        }
    }

    private String getSecPatchVersion(Object con) {
        String patchName = null;
        // Stays "Not Installed!" when no row matches or when the query fails.
        patchName = "Not Installed!";
        try (PreparedStatement pstmt = ((Connection)con).prepareStatement(SEC_PATCH_VERSION)) {
            try (ResultSet rs = pstmt.executeQuery()) {
                // At most one row arrives because of ROWNUM = 1; if more did, the last one would
                // win.
                while (rs.next()) {
                    patchName = rs.getString("patch_number");
                }
            }
        } catch (SQLException e) {
            // The error is only logged, so a failed patch lookup never interrupts the caller's own
            // work.
            logger.error("error occurred while getting security patch name", e);
        }
        return patchName;

    }
}
