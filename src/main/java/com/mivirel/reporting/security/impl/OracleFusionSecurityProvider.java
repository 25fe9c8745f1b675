/*
 * Implements the security provider contract for a cloud ERP instance without using the conn
 * argument in any method. authenticate loads the configured cloud data source named by
 * SOURCE_CONNECTION_ID, builds a FusionUser from the credentials and endpoints, and asks
 * BIReportService whether the user is valid. getUsers and getRoles only reshape user and role data
 * that the caller has already placed in the parameters map under "users" and "roles". getUserNames
 * returns null.
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceRepository;
import com.mivirel.reporting.domain.metaobjects.report.FusionCloudDataSourceConfig;
import com.mivirel.reporting.integration.fusion.exception.OrbitFusionBIReportException;
import com.mivirel.reporting.integration.fusion.model.FusionUser;
import com.mivirel.reporting.integration.fusion.service.BIReportService;
import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.AuthorityUser;
import com.mivirel.reporting.security.ISecurityProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring bean named FUSION.
 */
@Component(value = "FUSION")
public class OracleFusionSecurityProvider implements ISecurityProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(OracleFusionSecurityProvider.class);

    @Autowired
    private BIReportService biReportService;

    @Autowired
    private CloudDataSourceRepository cloudDataSourceRepository;

    @Override
    public void authenticate(Object conn, Map<String, Object> parameters)
            throws BadCredentialsException, OrbitAuthenticationFailedException {

        // The parameter must hold a Long, otherwise the cast throws ClassCastException.
        Long sourceConnnectionId = (Long)parameters.get("SOURCE_CONNECTION_ID");
        String userName = null;
        String password = null;
        userName = (String) parameters.get("AUTHENTICATE_USER_NAME");
        password = (String) parameters.get("AUTHENTICATE_PASSWORD");
        LOGGER.info("Begins fusion authentication with parameters source connection id : {} and username : {}",sourceConnnectionId,userName);
        CloudDataSource fusionCloudDataSource = cloudDataSourceRepository.getOne(sourceConnnectionId);

        // The stored configuration must be a FusionCloudDataSourceConfig, because the cast fails
        // for any other configuration type.
        FusionCloudDataSourceConfig cloudDataSourceConfig = (FusionCloudDataSourceConfig) fusionCloudDataSource.getCloudDataSourceConfig();
        FusionUser fusionUser = new FusionUser(userName,password,cloudDataSourceConfig.getFusionUrl(),cloudDataSourceConfig.getReportServiceEndpoint(),cloudDataSourceConfig.getScheduleServiceEndpoint());
        try{
            // A false answer means wrong credentials; a service exception becomes
            // OrbitAuthenticationFailedException carrying only the exception's text, not the
            // exception itself.
            if(!biReportService.isValidUser(fusionUser))
                throw new BadCredentialsException("Invalid username/password");
            LOGGER.info("Fusion user authenticated successfully");
        }catch (OrbitFusionBIReportException e) {
            LOGGER.error("Error while authenticating fusion user: "+e.getMessage());
            throw new OrbitAuthenticationFailedException(e.toString());
        }
    }

    @Override
    public List<String> getUserNames(Object conn, String likeUserName, Map<String, Object> parameters) {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public List<AuthorityUser>  getUsers(Object conn, List<String> userNames, Map<String, Object> parameters)
    {
        List<AuthorityUser> users = new ArrayList<>();
        // Each entry must be a list of at least five strings in the order login, first name, last
        // name, email and user id; the userNames argument is ignored.
        List<List<String>> usersInfo = (List) parameters.get("users");
        for(List<String> list : usersInfo){
            AuthorityUser user = new AuthorityUser();
            user.setLogin(list.get(0).trim());
            user.setFirstName(list.get(1).trim());
            user.setLastName(list.get(2).trim());
            user.setActivated(true);
            user.setEmail(list.get(3).trim());
            // A user id such as " 42 " is trimmed and parsed to 42; users with a null or blank id
            // are logged and left out of the result.
            if(list.get(4) !=null && list.get(4).trim().length()>0){
                user.setAuthUserId(Long.valueOf(list.get(4).trim()));
                users.add(user);
            }else{
                LOGGER.error("User name : {} does not have valid user id in fusion instance or do not have role type code FINANCIALS_JOB. Hence skipping in the import process ",list.get(0));
            }
        }
        return  users;
    }

    @Override
    public List<AuthorityRole> getRoles(Object conn, Object authUserId, Map<String, Object> parameters) {
        List<AuthorityRole> authorityRoles = new ArrayList<>();

        List<Object> rolesInfo = (List) parameters.get("roles");
        // Keeps only the role maps whose USERNAME equals the given value by equals(), so the type
        // and case must match exactly.
        List<Object> urolesInfo = rolesInfo.stream()
                .filter(urole -> authUserId.equals(((Map) urole).get("USERNAME")))
                .collect(Collectors.toList());
        Map<String,Integer> rolesMap = new HashMap<String,Integer>();
        for(Object role : urolesInfo){
            Map roleMap = (Map)role;
            AuthorityRole authRole = new AuthorityRole();
            // The key has three parts, with the application id fixed at 101, for example
            // "300000~~~101~~~Buyer".
            authRole.setAuthRoleKey( roleMap.get("RESPONSIBILITY_ID") +
                    "~~~" + "101" +
                    "~~~" + roleMap.get("RESPONSIBILITY_NAME"));

            // The display name is the responsibility name with its key in parentheses.
            String roleName = roleMap.get("RESPONSIBILITY_NAME") + "(" + roleMap.get("RESPONSIBILITY_KEY") + ")";

            // Duplicate display names get suffixes in the same way as the database provider: the
            // first keeps its name, and later ones get "-2", "-3" and so on.
            if(rolesMap.containsKey(roleName)) {
                rolesMap.put(roleName, rolesMap.get(roleName)+1);
                roleName = roleName + "-" + rolesMap.get(roleName);
            }else {
                rolesMap.put(roleName, new Integer(1));
            }
            authRole.setName(roleName);
            authRole.setDescription(roleName);
            // RESPONSIBILITY_ID must be a numeric String here; any other type fails the cast, and
            // non-digits fail Long.valueOf.
            authRole.getAdditionalInfo().put("RESPONSIBILITY_ID", Long.valueOf((String)roleMap.get("RESPONSIBILITY_ID")));
            authRole.getAdditionalInfo().put("RESPONSIBILITY_NAME",roleMap.get("RESPONSIBILITY_NAME"));
            authRole.getAdditionalInfo().put("RESPONSIBILITY_KEY",roleMap.get("RESPONSIBILITY_KEY"));
            // The application id is always stored as the long value 101, matching the fixed part
            // of the key.
            authRole.getAdditionalInfo().put("APPLICATION_ID",(long)101);
            authorityRoles.add(authRole);
        }
        return authorityRoles;
    }
}
