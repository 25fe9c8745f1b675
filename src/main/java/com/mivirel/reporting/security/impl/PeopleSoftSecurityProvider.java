/*
 * Authenticates PeopleSoft users and reads their ids and roles for the reporting security layer.
 * authenticate picks, by the "formAuthentication" parameter, between a SOAP login call carrying a
 * WS-Security username token and an HTML form POST whose PS_TOKEN cookie marks success;
 * validatePsToken likewise turns an existing PS_TOKEN into a user id through either a SOAP call or
 * a database table. getUserNames, getUsers and getRoles query PeopleSoft tables through the
 * java.sql.Connection passed as conn, closing their statements and result sets but leaving the
 * connection to the caller. All settings arrive per call in the parameter map, so the bean holds
 * no request state.
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.peoplesoft.ws.PsAuthTokenResponse;
import com.mivirel.reporting.peoplesoft.ws.PsLoginResponse;
import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.AuthorityUser;
import com.mivirel.reporting.security.ISecurityProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

@Component("PeopleSoft")
public class PeopleSoftSecurityProvider implements ISecurityProvider {

    private final Logger logger = LoggerFactory.getLogger(PeopleSoftSecurityProvider.class);
    /**
     * Name of the cookie that a form login must set to count as successful, and that getPsToken
     * searches for.
     */
    public static final String PS_TOKEN = "PS_TOKEN";

    /**
     * Default SOAPAction and Operation MIME headers for the login and token calls; the parameters
     * loginSoaAction, loginSoaOperation, tokenSoaAction and tokenSoaOperation replace them when
     * not blank.
     */
    public static final String LOGIN_SOA_ACTION_VAL = "QAS_LOGIN_OPER.VERSION_1";
    public static final String LOGIN_SOA_OPERATION_VAL = "QAS_LOGIN_OPER";
    public static final String TOKEN_SOA_ACTION_VAL = "QAS_AUTHTOKEN_OPER.VERSION_1";
    public static final String TOEKEN_SOA_OPERATION_VAL = "QAS_AUTHTOKEN_OPER";

    /**
     * Lists only unlocked accounts (ACCTLOCK = 0), matching the bound pattern without regard to
     * case and sorting the same way.
     */
    private static final String GET_USERS_SQL = "SELECT oprid from PSOPRDEFN WHERE ACCTLOCK = 0 AND upper(oprid) like upper(?) ORDER by upper(oprid)";
    /**
     * Gives the name and description of each role assigned to the user id bound to the
     * placeholder.
     */
    private static final String GET_ROLES_SQL = "select prd.rolename,prd.descr from psroleuser psu,psroledefn prd where prd.rolename=psu.rolename and psu.roleuser=?";


    @Override
    public void authenticate(Object conn, Map<String, Object> params) throws BadCredentialsException, OrbitAuthenticationFailedException {
        logger.debug("Peoplesoft authentication");
        try {
            // Any non-blank value selects form login; an absent or blank "formAuthentication"
            // falls through to the SOAP call.
            if (StringUtils.isNotBlank((String) params.get("formAuthentication"))) {
                logger.debug("formAuthentication is started.");
                formAuthentication(conn, params);
            } else {
                logger.debug("webServiceAuthentication is started.");
                webServiceAuthentication(conn, params);
            }
        } catch (Exception e) {
            // Both helpers already wrap their failures in OrbitAuthenticationFailedException, so
            // that exception is wrapped again here with its toString as the new message.
            throw new OrbitAuthenticationFailedException(e.toString());
        }
    }

    private void webServiceAuthentication(Object conn,
                                          Map<String, Object> params) throws OrbitAuthenticationFailedException {
        SOAPConnection connection = null;
        try {
            SOAPConnectionFactory sfc = SOAPConnectionFactory.newInstance();
            connection = sfc.createConnection();
            // First create the message
            SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
            SOAPPart soappart = soapMessage.getSOAPPart();

            WSSecHeader wsheader = new WSSecHeader();

            // The security header must be in the SOAP part before token.build, which adds the
            // UsernameToken into that header.
            wsheader.insertSecurityHeader(soappart);
            WSSecUsernameToken token = new WSSecUsernameToken();
            // The password travels as plain text inside the UsernameToken rather than as a digest.
            token.setPasswordType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
            // The user name is upper-cased for login; a missing user name throws
            // NullPointerException here, which the catch turns into an authentication failure.
            String user = ((String) params.get("AUTHENTICATE_USER_NAME"))
                    .toUpperCase();
            token.setUserInfo(user, (String) params.get("AUTHENTICATE_PASSWORD"));
            token.build(soappart, wsheader);
            String loginSoaAction = LOGIN_SOA_ACTION_VAL;
            if (StringUtils.isNotBlank((String) params.get("loginSoaAction"))) {
                loginSoaAction = (String) params.get("loginSoaAction");
            }
            String loginSoaOperation = LOGIN_SOA_OPERATION_VAL;
            if (StringUtils.isNotBlank((String) params.get("loginSoaOperation"))) {
                loginSoaOperation = (String) params.get("loginSoaOperation");
            }
            soapMessage.getMimeHeaders().addHeader("SOAPAction",
                    loginSoaAction);
            soapMessage.getMimeHeaders().addHeader("Operation",
                    loginSoaOperation);
            // Sends the message to AUTHENTICATE_URL and blocks for the reply; transport errors
            // throw and land in the catch below.
            SOAPMessage response = connection.call(soapMessage,
                    (String) params.get("AUTHENTICATE_URL"));

            // Serialising the whole reply happens only when debug logging is on.
            if (logger.isDebugEnabled()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.writeTo(out);
                String xml = out.toString("UTF-8");
                logger.debug("SOAP RESPONSE MESSAGE=>{}", xml);
            }
            // The body content is extracted as a standalone document and bound to PsLoginResponse;
            // a body that does not bind makes unmarshal throw.
            Unmarshaller unmarshaller = JAXBContext.newInstance(
                    PsLoginResponse.class).createUnmarshaller();
            PsLoginResponse resp = (PsLoginResponse) unmarshaller
                    .unmarshal(response.getSOAPBody()
                            .extractContentAsDocument());

            // Success is decided solely by getIsValidUser being non-null; the
            // BadCredentialsException is caught just below and rethrown as
            // OrbitAuthenticationFailedException.
            if (resp.getIsValidUser() == null) {
                throw new BadCredentialsException("Invalid username/password");
            }

        } catch (Exception e) {
            throw new OrbitAuthenticationFailedException(e.toString());
        } finally {
            // Runs on success and failure alike; the helper skips a null connection and only logs
            // close errors.
            closeQuietly(connection);
        }
    }

    private void formAuthentication(Object conn,
                                    Map<String, Object> params) throws OrbitAuthenticationFailedException {
        OutputStreamWriter writer = null;
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL((String) params.get("AUTHENTICATE_URL"));
            httpConn = (HttpURLConnection) url
                    .openConnection();
            // doOutput has to be set before getOutputStream is called, or the stream cannot be
            // obtained.
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            writer = new OutputStreamWriter(
                    httpConn.getOutputStream());
            // Builds a URL-encoded form body; user "a b" and password "p&q" give
            // "userid=a+b&pwd=p%26q".
            String postParams = "userid="
                    + URLEncoder.encode(
                    (String) params.get("AUTHENTICATE_USER_NAME"),
                    "UTF-8");

            postParams += "&pwd="
                    + URLEncoder.encode(
                    (String) params.get("AUTHENTICATE_PASSWORD"),
                    "UTF-8");

            writer.write(postParams);
            // Flushing pushes the body into the connection before getPsToken reads the response
            // headers.
            writer.flush();

            String psToken = getPsToken(httpConn);

            // Neither the status nor the response body is examined; only a non-blank PS_TOKEN
            // cookie decides success.
            if (StringUtils.isBlank(psToken)) {
                throw new OrbitAuthenticationFailedException(
                        "Invalid username/password");
            }

        } catch (Exception e) {
            throw new OrbitAuthenticationFailedException(e.toString());
        } finally {
            // The writer is closed and the connection dropped whatever the outcome; both may still
            // be null if the URL or connection failed.
            IOUtils.closeQuietly(writer);
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * Resolves the token in AUTHENTICATE_TOKEN to the PeopleSoft user id it belongs to, or throws
     * OrbitAuthenticationFailedException.
     */
    public String validatePsToken(Object conn, Map<String, Object> params)
            throws OrbitAuthenticationFailedException {
        String userName = null;
        try {
            // A non-blank "validateFromTable" selects the database lookup through conn; otherwise
            // the token goes to the web service.
            if (StringUtils.isNotBlank((String) params.get("validateFromTable"))) {
                logger.debug("validateFromTable is started.");
                userName = validatePsTokenFromTable(conn, params);
            } else {
                logger.debug("validateFromWebService is started.");
                userName = validatePsTokenFromWebService(conn, params);
            }
        } catch (Exception e) {
            throw new OrbitAuthenticationFailedException(e.toString());
        }

        // The helpers log their own errors and return null, so a failed lookup, no match and a
        // blank id all end here with the same message.
        if (StringUtils.isBlank(userName)) {
            throw new OrbitAuthenticationFailedException(
                    "Invalid peoplesoft token");
        }

        return userName;
    }

    private String validatePsTokenFromWebService(Object conn, Map<String, Object> params) {
        SOAPConnection connection = null;
        try {
            SOAPConnectionFactory sfc = SOAPConnectionFactory.newInstance();
            connection = sfc.createConnection();
            // First create the message
            SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
            SOAPPart soapPart = soapMessage.getSOAPPart();

            // SOAP Envelope
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();

            // SOAP Body
            SOAPBody soapBody = soapEnvelope.getBody();
            // The body carries the token as the text of QAS_AUTHTOKEN_REQ_MSG/PSTOKEN.
            SOAPElement elemnt = soapBody.addChildElement("QAS_AUTHTOKEN_REQ_MSG");
            SOAPElement elemnt2 = elemnt.addChildElement("PSTOKEN");
            elemnt2.addTextNode((String) params.get("AUTHENTICATE_TOKEN"));

            SOAPPart soappart = soapMessage.getSOAPPart();
            WSSecHeader wsheader = new WSSecHeader();

            wsheader.insertSecurityHeader(soappart);
            WSSecUsernameToken token = new WSSecUsernameToken();
            token.setPasswordType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
            // Unlike the login call, the user name is passed unchanged here, not upper-cased.
            token.setUserInfo((String) params.get("AUTHENTICATE_USER_NAME"), (String) params.get("AUTHENTICATE_PASSWORD"));
            token.build(soappart, wsheader);
            String tokenSoaAction = TOKEN_SOA_ACTION_VAL;
            if (StringUtils.isNotBlank((String) params.get("tokenSoaAction"))) {
                tokenSoaAction = (String) params.get("tokenSoaAction");
            }
            String tokenSoaOperation = TOEKEN_SOA_OPERATION_VAL;
            if (StringUtils.isNotBlank((String) params.get("tokenSoaOperation"))) {
                tokenSoaOperation = (String) params.get("tokenSoaOperation");
            }
            soapMessage.getMimeHeaders().addHeader("SOAPAction", tokenSoaAction);
            soapMessage.getMimeHeaders().addHeader("Operation", tokenSoaOperation);
            SOAPMessage response = connection.call(soapMessage, (String) params.get("AUTHENTICATE_URL"));

            if (logger.isDebugEnabled()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.writeTo(out);
                String xml = out.toString("UTF-8");
                logger.debug("SOAP RESPONSE MESSAGE=>{}", xml);
            }
            Unmarshaller unmarshaller = JAXBContext.newInstance(PsAuthTokenResponse.class).createUnmarshaller();
            PsAuthTokenResponse resp = (PsAuthTokenResponse) unmarshaller.unmarshal(response.getSOAPBody().extractContentAsDocument());

            // A missing login user raises BadCredentialsException, which the catch below only
            // logs, so the method returns null and validatePsToken reports an invalid token.
            if (resp.getLoginUser() == null) {
                throw new BadCredentialsException("Invalid authentication token.");
            }

            return resp.getLoginUser();
        } catch (Exception e) {
            logger.error("Error when validating PS_TOKEN from web service", e);
        } finally {
            closeQuietly(connection);
        }

        return null;
    }

    private String validatePsTokenFromTable(Object conn, Map<String, Object> params) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String userName = null;
        try {
            // conn must be a java.sql.Connection; the token is matched exactly against
            // sessioncookiename.
            pstmt = ((Connection) conn).prepareStatement("select oprid from ps_orbit_auth where sessioncookiename=?");
            pstmt.setString(1, (String) params.get("AUTHENTICATE_TOKEN"));
            rs = pstmt.executeQuery();
            // When several rows match, the last one read wins; no rows leave userName null.
            while (rs.next()) {
                userName = rs.getString("oprid");
            }

            return userName;
        } catch (SQLException e) {
            // SQL errors are logged and swallowed, handing null to validatePsToken.
            logger.error("Error when validating PS_TOKEN from web service", e);
        } finally {
            // Only the result set and statement are closed; the connection stays open for the
            // caller.
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pstmt);
        }

        return null;
    }

    @Override
    public List<String> getUserNames(Object conn, String likeUserName, Map<String, Object> parameters) {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> userNames = new ArrayList<String>();
        try {
            // A blank filter becomes "%", matching every unlocked user; otherwise the text is
            // wrapped, so "smi" becomes "%smi%" and any id containing it matches. A % or _ in the
            // filter keeps its LIKE meaning.
            String uName = "%";
            if (StringUtils.isNotBlank(likeUserName)) {
                uName = "%" + likeUserName + "%";
            }
            pstmt = ((Connection) conn).prepareStatement(GET_USERS_SQL);
            pstmt.setString(1, uName);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                userNames.add(rs.getString("oprid"));
            }
        } catch (SQLException ee) {
            logger.error(ee.toString(), ee);
            // The SQLException is rethrown unchecked with only its toString as message; the full
            // exception is in the log entry.
            throw new RuntimeException(ee.toString());
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pstmt);
        }
        return userNames;
    }

    @Override
    public List<AuthorityUser> getUsers(Object conn, List<String> userNames, Map<String, Object> parameters) {
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (userNames == null || userNames.isEmpty()) {
            return null;
        }
        StringBuilder sql = new StringBuilder(
                "SELECT A.OPRID,nvl(B.FIRST_NAME,A.OPRID) as FIRST_NAME,B.LAST_NAME,A.EMPLID,A.EMAILID FROM PSOPRDEFN A LEFT OUTER JOIN PS_PERSONAL_DATA B ON A.EMPLID=B.EMPLID where oprid in(");
        // Adds one placeholder per requested name, so three names give "in(?, ?, ?)" and every
        // name stays a bound parameter.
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
        List<AuthorityUser> users = new ArrayList<AuthorityUser>();
        try {
            pstmt = ((Connection) conn).prepareStatement(sqlStr);
            // JDBC parameters are numbered from 1, in the same order as the placeholders.
            int i = 1;
            for (String userName : userNames) {
                pstmt.setString(i, userName);
                i++;
            }
            rs = pstmt.executeQuery();

            // Rows arrive in database order, a requested name with no PSOPRDEFN row is missing
            // from the result, and a name listed twice yields one user. The outer join keeps users
            // without personal data, whose first name falls back to OPRID through nvl and whose
            // last name is null.
            while (rs.next()) {
                AuthorityUser user = new AuthorityUser();
                String userName = rs.getString("oprid");
                user.setLogin(userName);
                user.setFirstName(rs.getString("FIRST_NAME"));
                user.setLastName(rs.getString("LAST_NAME"));
                user.setActivated(true);
                user.setEmail(rs.getString("EMAILID"));
                // The employee id is carried in additional info under EMPLOYEE_ID.
                user.getAdditionalInfo().put("EMPLOYEE_ID", rs.getString("EMPLID"));

                logger.debug("In getUsers method, AuthorityUser is {}", user);

                users.add(user);
            }
        } catch (SQLException ee) {
            logger.error(ee.toString(), ee);
            throw new RuntimeException(ee.toString());
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pstmt);
        }
        return users;
    }

    @Override
    public List<AuthorityRole> getRoles(Object conn, Object userName, Map<String, Object> parameters) {
        List<AuthorityRole> authorityRoles = new ArrayList<AuthorityRole>();
        PreparedStatement pstmt1 = null;
        ResultSet rs1 = null;
        try {

            pstmt1 = ((Connection) conn).prepareStatement(GET_ROLES_SQL);
            // userName must be a String user id; any other type throws ClassCastException, which
            // is not caught here.
            pstmt1.setString(1, (String) userName);
            rs1 = pstmt1.executeQuery();

            Map<String, AuthorityRole> rolesMap = new HashMap<String, AuthorityRole>();
            while (rs1.next()) {
                AuthorityRole role = new AuthorityRole();
                // The role name serves as both key and display name; a user with no roles gets an
                // empty list.
                role.setAuthRoleKey(rs1.getString("rolename"));
                role.setName(rs1.getString("rolename"));
                role.setDescription(rs1.getString("descr"));
                authorityRoles.add(role);
            }
        } catch (SQLException ee) {
            logger.error(ee.toString(), ee);
            throw new RuntimeException(ee.toString());
        } finally {
            DbUtils.closeQuietly(rs1);
            DbUtils.closeQuietly(pstmt1);
        }
        return authorityRoles;
    }


    /**
     * Null-safe close for SOAP connections; a close failure is logged at debug and never thrown.
     */
    private void closeQuietly(SOAPConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SOAPException e) {
                logger.debug("Error when closing SOAP connection", e);
            }
        }
    }

    /**
     * Returns the value of the first PS_TOKEN cookie among the Set-Cookie headers, or null;
     * calling getHeaderFields makes the connection read the response if it has not yet.
     */
    private String getPsToken(HttpURLConnection conn) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        Set<String> headerFieldsSet = headerFields.keySet();
        Iterator<String> hearerFieldsIter = headerFieldsSet.iterator();

        while (hearerFieldsIter.hasNext()) {
            String headerFieldKey = hearerFieldsIter.next();

            // The header map holds a null key for the status line; calling equalsIgnoreCase on the
            // constant handles it without a NullPointerException and matches the header name in
            // any case.
            if ("Set-Cookie".equalsIgnoreCase(headerFieldKey)) {
                List<String> headerFieldValue = headerFields.get(headerFieldKey);

                for (String headerValue : headerFieldValue) {
                    logger.debug("Cookie Found...");
                    // Only the part before the first ';' names the cookie: "PS_TOKEN=abc; path=/"
                    // gives "PS_TOKEN=abc", which splits to ["PS_TOKEN", "abc"] and returns "abc".
                    String[] fields = headerValue.split(";\\s*");
                    String cookieValue = fields[0];

                    if (cookieValue == null) {
                        continue;
                    }
                    String[] values = fields[0].split("=");
                    if (values != null && values.length > 0
                            && PS_TOKEN.equals(values[0])) {
                        String psTokenValue = null;
                        // "PS_TOKEN=" splits to just ["PS_TOKEN"], so an empty cookie value
                        // returns null, which formAuthentication treats as a failed login.
                        if (values.length > 1) {
                            psTokenValue = values[1];
                        }
                        logger.debug("PS_TOKEN cookie found");
                        return psTokenValue;
                    }
                }
            }
        }

        return null;
    }

    private void getCookies(HttpURLConnection conn) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        Set<String> headerFieldsSet = headerFields.keySet();
        Iterator<String> hearerFieldsIter = headerFieldsSet.iterator();

        while (hearerFieldsIter.hasNext()) {
            String headerFieldKey = hearerFieldsIter.next();

            if ("Set-Cookie".equalsIgnoreCase(headerFieldKey)) {
                List<String> headerFieldValue = headerFields.get(headerFieldKey);

                for (String headerValue : headerFieldValue) {
                    String[] fields = headerValue.split(";\\s*");
                    String cookieValue = fields[0];
                    String expires = null;
                    String path = null;
                    String domain = null;
                    boolean secure = false;

                    for (int j = 1; j < fields.length; j++) {
                        if ("secure".equalsIgnoreCase(fields[j])) {
                            secure = true;
                        } else if (fields[j].indexOf('=') > 0) {
                            String[] f = fields[j].split("=");
                            if ("expires".equalsIgnoreCase(f[0])) {
                                expires = f[1];
                            } else if ("domain".equalsIgnoreCase(f[0])) {
                                domain = f[1];
                            } else if ("path".equalsIgnoreCase(f[0])) {
                                path = f[1];
                            }
                        }
                    }

                }
            }
        }
    }
}
