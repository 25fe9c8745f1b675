/*
 * Security provider registered under the bean name "JDE". Authentication goes to the JD Edwards
 * security server. User and role lookups query the SY920 tables through a JDBC connection that
 * callers pass as the first argument, which must be a java.sql.Connection. The connection is left
 * open for the caller, while each statement and result set opened here is closed in a finally
 * block. Database errors are rethrown as unchecked RuntimeExceptions carrying the original message
 * text.
 */
package com.mivirel.reporting.security.impl;

import com.jdedwards.jdbc.base.JDBCUserSession;
import com.jdedwards.system.security.SecurityServerResponse;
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

@Component("JDE")
public class JdeSecurityProvider  implements ISecurityProvider {
    private final Logger logger =  LoggerFactory.getLogger(JdeSecurityProvider.class);

    // user names without groups
    private static final String GET_USERS_SQL  = "select trim(n10.ULUSER) as user_name from SY920.F0092 n10 inner join SY920.F00921 "
            + "n11 on n10.ULUSER=n11.ULUSER left outer join SY920.F0092L n12 on n10.ULUSER=n12.ULUSER WHERE n10.ulugrp <> '*GROUP' AND upper(n10.ULUSER) "
            + "like upper(?) ORDER by upper(n10.ULUSER)";

    // roles of a user that are currently effective and not expired
    private static final String GET_ROLES_SQL  = "select distinct n10.rluser as user_name, trim(n10.rlfrrole) as role_name, n11.auroledesc as role_desc, n11.aupid, n11.aumuse from SY920.F95921 n10\n" +
            "inner join SY920.F00926 n11 on n10.rlfrrole=n11.auuser\n" +
            "WHERE TO_DATE(TO_CHAR(1900+FLOOR(n10.rleffdate/1000))||'0101','YYYYMMDD')+mod(n10.rleffdate,1000)-1 < SYSDATE\n" +
            "AND (n10.rlexpirdate = 0 OR TO_DATE(TO_CHAR(1900+FLOOR(n10.rlexpirdate/1000))||'0101','YYYYMMDD')+mod(n10.rlexpirdate,1000)-1 > SYSDATE)\n" +
            "AND trim(n10.rluser)=?";


    /**
     * Logs in through the JDE security server with the user name and password from the parameters.
     * @param parameters authentication parameters.
     * @throws OrbitAuthenticationFailedException If authentication failed.
     *
     */
    @Override
    public void authenticate(Object con,Map<String, Object> parameters) throws BadCredentialsException ,OrbitAuthenticationFailedException{
        // The connection argument is unused here; every failure, including the invalid-login
        // exceptions thrown below, is caught and rethrown with the original exception's toString
        // as the message, e.g. the class name followed by ": Invalid username/password".
        try{

            // Credentials come from the AUTHENTICATE_USER_NAME and AUTHENTICATE_PASSWORD entries;
            // a null map fails here and is reported through the catch block.
            SecurityServerResponse localSecurityServerResponse =JDBCUserSession.getSecurityServer().InteropLogin((String)parameters.get("AUTHENTICATE_USER_NAME"),
                    (String)parameters.get("AUTHENTICATE_PASSWORD"));
            String token=null;
            if (!localSecurityServerResponse.isLoginValid())
            {
                throw new OrbitAuthenticationFailedException("Invalid username/password");
            }
            // The token is read only after the validity check, and the E1 user id is only logged.
            token = localSecurityServerResponse.getToken().getToken();
            String elUserId=localSecurityServerResponse.getE1UserID();

            logger.debug("elUserId=>{}" , elUserId);

            // A login the server reports as valid still fails when it returns a blank token.
            if(StringUtils.isBlank(token)){
                throw new OrbitAuthenticationFailedException("Invalid username/password");
            }

        } catch ( Exception ee) {
            logger.error(ee.toString(), ee);
            throw new OrbitAuthenticationFailedException(ee.toString());
        }
    }

    @Override
    public List<String> getUserNames(Object conn, String likeUserName, Map<String, Object> parameters) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> userNames = new ArrayList();

        try {
            // A blank filter becomes "%", which matches every user; otherwise it is wrapped, e.g.
            // "ab" becomes "%ab%", and the query compares both sides in upper case. Any % or _
            // typed by the caller also acts as a wildcard.
            String uName="%";
            if(StringUtils.isNotBlank(likeUserName)){
                uName="%"+likeUserName+"%";
            }

            // The inner join to F00921 means users without a row there never appear, and group
            // rows are excluded by the query.
            pstmt = ((Connection)conn).prepareStatement(GET_USERS_SQL);
            pstmt.setString(1, uName);

            rs = pstmt.executeQuery();
            while(rs.next())
            {
                userNames.add(rs.getString("user_name"));
            }
            return userNames;

        } catch (SQLException ee) {
            logger.error(ee.toString(), ee);
            throw new RuntimeException(ee.toString());
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pstmt);
        }
    }

    @Override
    public List<AuthorityUser> getUsers(Object conn,
                                        List<String> userNames, Map<String, Object> parameters) {

        // A null or empty list returns null rather than an empty list.
        if(userNames!=null && !userNames.isEmpty()) {
            StringBuilder sql = new StringBuilder("select trim(n10.ULUSER) as user_name, n10.ULMNI as first_name, n10.ULLMSG as description, "
                    + "n12.ULLUSER as email from SY920.F0092 n10\n inner join SY920.F00921 n11 on n10.ULUSER=n11.ULUSER\n left outer join "
                    + "SY920.F0092L n12 on n10.ULUSER=n12.ULUSER WHERE n10.ulugrp <> '*GROUP' AND trim(n10.ULUSER) in(");
            // One placeholder per name, e.g. three names give "in(?, ?, ?)"; the loop below binds
            // them from index 1 in list order.
            for (int i = 0; i < userNames.size(); i++) {
                if (i > 0) {
                    sql.append(", ?");
                } else {
                    sql.append("?");
                }
            }
            sql.append(")");

            String sqlStr = sql.toString();
            logger.debug("sqlStr=>{}", sqlStr);

            PreparedStatement pstmt = null;
            ResultSet rs = null;
            List<AuthorityUser> users = new ArrayList();
            try {
                pstmt = ((Connection) conn).prepareStatement(sqlStr);

                int i = 1;
                for (String userName : userNames) {
                    pstmt.setString(i, userName);
                    i++;
                }

                rs = pstmt.executeQuery();
                // Rows come back in database order; the first name is filled with the login, every
                // user is marked active, and the email is trimmed, with null staying null.
                while (rs.next()) {
                    AuthorityUser user = new AuthorityUser();
                    String userName = rs.getString("user_name");
                    user.setLogin(userName);
                    user.setFirstName(userName);
                    user.setActivated(true);
                    user.setEmail(StringUtils.trim(rs.getString("email")));

                    logger.debug("In getUsers method, AuthorityUser is {}", user);
                    users.add(user);
                }

                return users;
            } catch (SQLException ee) {
                logger.error(ee.toString(), ee);
                throw new RuntimeException(ee.toString());
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(pstmt);
            }
        }

        return null;
    }
    @Override
    public List<AuthorityRole> getRoles(Object conn, Object userName, Map<String, Object> parameters) {

        List<AuthorityRole> authorityRoles  =  new ArrayList<>();
        PreparedStatement preparedStatement  = null;
        ResultSet  resultSet = null;
        try{
            // The query compares JDE numeric dates: a value of 1000 × y + d means day d of year
            // 1900 + y. A role counts only if it is already effective, and if its expiry is 0 or
            // still in the future.
            preparedStatement = ((Connection)conn).prepareStatement(GET_ROLES_SQL);
            preparedStatement.setString(1, (String)userName);
            resultSet = preparedStatement.executeQuery();

            AuthorityRole role = null;
            Map<String, Integer> rolesMap = new HashMap<>();
            while(resultSet.next()){
                role = new AuthorityRole();
                // The key keeps the unsuffixed role name and joins it with aupid and aumuse using
                // "~~~", so duplicate names still get distinct keys when those columns differ.
                role.setAuthRoleKey(resultSet.getString("role_name")+ "~~~"+resultSet.getString("aupid")+
                        "~~~"+resultSet.getString("aumuse"));
                String roleName = resultSet.getString("role_name");
                // repeated role names get a running number suffix
                if(rolesMap.containsKey(roleName)){
                    // Traced: the first ADMIN row stays "ADMIN", the second becomes "ADMIN-2" and
                    // the third "ADMIN-3".
                    rolesMap.put(roleName, rolesMap.get(roleName)+1);
                    roleName =roleName+"-"+rolesMap.get(roleName);
                }else{
                    rolesMap.put(roleName, new Integer(1));
                }
                role.setName(roleName);
                role.setDescription(resultSet.getString("role_desc"));
                role.getAdditionalInfo().put("AUPID", resultSet.getString("aupid"));
                role.getAdditionalInfo().put("AUMUSE", resultSet.getString("aumuse"));
                authorityRoles.add(role);
            }
        }catch(SQLException ee){
            logger.error(ee.toString(),ee);
            throw new RuntimeException(ee.toString());
        }finally{
            DbUtils.closeQuietly(resultSet);
            DbUtils.closeQuietly(preparedStatement);
        }
        // Returns an empty list when the user has no effective roles.
        return authorityRoles;
    }
}
