/*
 * Active Directory variant of the LDAP provider, registered under the bean name "AD". The
 * constructor sets the AD attribute names on the inherited provider. Before delegating,
 * authenticate and getUserNames choose the user-name attribute for that call from the UPN
 * parameter. Because that choice is stored as state in the shared provider, both methods are
 * synchronized, so the attribute set and the delegated call that reads it run together.
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

@Component("AD")
public class ActiveDirectorySecurityProvider  extends LdapSecurityProvider {
    private final Logger logger =  LoggerFactory.getLogger(ActiveDirectorySecurityProvider.class);

    private static final String SAMACCOUNTNAME = "sAMAccountName";
    private static final String USER = "user";
    private static final String CN = "cn";
    private static final String USERPRINCIPALNAME = "userPrincipalName";
    private static final String TRUE = "TRUE";
    private static final String UPN = "UPN";

    /**
     * Sets the defaults: sAMAccountName as the login attribute, cn for group names and user as the
     * object class.
     */
    public ActiveDirectorySecurityProvider(){
        logger.debug("Active directory authority is initilaized.");
        setuserNameAttributeValue(SAMACCOUNTNAME);
        setGroupNameAttributeValue(CN);
        setUserObjectClassValue(USER);
    }

    @Override
    public List<AuthorityRole> getRoles(Object ldapAuthDefinition, Object userName,  Map<String, Object> parameters) throws OrbitAuthenticationFailedException {
       return super.getRoles(ldapAuthDefinition, userName, parameters);
    }
    @Override
    public synchronized void authenticate(Object ldapAuthDefinition, Map<String, Object> parameters) throws BadCredentialsException, OrbitAuthenticationFailedException {
        logger.debug("Active Directory authenticaiton is started..");
        String value = null;
        // With UPN = TRUE the user is looked up by userPrincipalName instead of sAMAccountName
        if(MapUtils.isNotEmpty(parameters) && StringUtils.isNotEmpty((value=(String)parameters.get(UPN))) &&  TRUE.equalsIgnoreCase(value.trim())){
            setuserNameAttributeValue(USERPRINCIPALNAME);
        }else{
            setuserNameAttributeValue(SAMACCOUNTNAME);
        }
        super.authenticate(ldapAuthDefinition,  parameters);
    }

    @Override
    public synchronized List<String> getUserNames(Object ldapAuthDefinition, String likeUserName, Map<String, Object> parameters) {
        logger.debug("Active Directory authenticaiton is started..");
        String value;
        // Applies the same UPN rule as authenticate, so user search matches the attribute that
        // login uses.
        if(MapUtils.isNotEmpty(parameters)  && StringUtils.isNotEmpty((value=(String)parameters.get(UPN))) && TRUE.equalsIgnoreCase(value.trim())){
                setuserNameAttributeValue(USERPRINCIPALNAME);
        }else{
            setuserNameAttributeValue(SAMACCOUNTNAME);
        }
        return super.getUserNames(ldapAuthDefinition, likeUserName, parameters);
    }

}
