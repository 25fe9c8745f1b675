/*
 * Handles GET /web/public/excel-auth-redirect. It reads a JWT from the request and checks it
 * through the token provider, then loads the matching user and redirects to the secure home page.
 * The redirect carries flash attributes with the user name, language key and a
 * ReportAccessTypeData holding the token and its timing values. Every failure path clears the
 * X-Auth-Token cookie and redirects to the configured base URL with excel=Y and an error code
 * naming the failure. resolveUsernameFromToken runs inside the main try block, so the exceptions
 * it rethrows land in the same handlers.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.security.token.auth.TokenCleanupUtil;
import com.mivirel.reporting.web.reporting.ReportAccessTypeData;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/web/public")
public class AuthTokenValidatorController extends AbstractController
{

    private final Logger LOGGER = LoggerFactory.getLogger(AuthTokenValidatorController.class);

    @Autowired
    private JotAuthTokenProvider authTokenProvider;

    @Autowired
    private UserRepository userRepository;

    /**
     * The failure redirects append "?excel=Y&error=..." directly to this value.
     */
    @Value("${orbit.reporting.base.url}")
    private String baseURL;

    /**
     * Minutes; each use multiplies by 60*1000, so the default 20 becomes 1,200,000 ms.
     */
    @Value("${orbit.token.auth.jot.expire.time:20}")
    private int JWT_TOKEN_VALIDITY;

    @GetMapping("/excel-auth-redirect")
    public ModelAndView authValidator(@RequestParam Map<String, String> requestParams, HttpServletRequest request, HttpServletResponse response,
                                      RedirectAttributes redirectAttributes)
    {
        // Every branch below either assigns mv or returns early, so the final return never yields
        // null unless an exception escapes uncaught.
        ModelAndView mv = null;
        String jotToken = authTokenProvider.resolveToken(request);

        // StringUtils.isNotBlank treats null, empty and whitespace-only tokens alike, sending them
        // all to the auth-token-not-found branch.
        if (StringUtils.isNotBlank(jotToken))
        {
            try
            {
                // A false result clears both cookies; parsing failures instead throw into the
                // catch blocks below.
                if (authTokenProvider.isJWTTokenValid(jotToken))
                {
                    Date tokenExpiryDate = authTokenProvider.getExpirationDateFromToken(jotToken);
                    // The session timeout is the token's expiry plus one validity window, e.g.
                    // expiry T with the default 20 gives T + 1,200,000 ms.
                    long expireTimeMillis = tokenExpiryDate.getTime() + (JWT_TOKEN_VALIDITY*60*1000);
                    // Rethrows IllegalArgumentException or ExpiredJwtException to the handlers
                    // below, after clearing the X-Auth-Token cookie.
                    String username = resolveUsernameFromToken(response, jotToken);
                    // The login lookup ignores case. A missing user gets the same cleanup and
                    // invalid-auth-token redirect as a token that fails validation.
                    User user = this.userRepository.findOneByLoginIgnoreCase(username);
                    if (user == null)
                    {
                        TokenCleanupUtil.cleanToken("X-Auth-Token", response);
                        TokenCleanupUtil.cleanToken("ln", response);
                        return new ModelAndView("redirect:"+this.baseURL+"?excel=Y&error=invalid-auth-token");
                    }

                    // Flash attributes survive exactly one redirect, so the secure home handler
                    // receives these values without exposing them in the URL.
                    mv = new ModelAndView("redirect:/web/secure/home?excel=Y");
                    redirectAttributes.addFlashAttribute("LOGGEDIN_USER_NAME", username);
                    redirectAttributes.addFlashAttribute("FROM_PORTAL", "N");
                    redirectAttributes.addFlashAttribute("languageKey", user.getLangKey());
                    // The raw request parameters are passed through so the secure page can see
                    // what the caller sent.
                    ReportAccessTypeData accessTypeData = new ReportAccessTypeData(null,requestParams,false,null,true);
                    accessTypeData.setSessionTimeOut(expireTimeMillis);
                    accessTypeData.setJotAuthToken(jotToken);
                    // The long literal makes this product long arithmetic, unlike the int product
                    // on the expiry line above.
                    accessTypeData.setTokenExpireMillis(JWT_TOKEN_VALIDITY*60*1000L);
                    redirectAttributes.addFlashAttribute("accessTypeData", accessTypeData);
                } else
                {
                    TokenCleanupUtil.cleanToken("X-Auth-Token", response);
                    TokenCleanupUtil.cleanToken("ln", response);
                    mv = new ModelAndView("redirect:"+this.baseURL+"?excel=Y&error=invalid-auth-token");     // invalid token condition
                }
            } catch (IllegalArgumentException e)
            {
                // These four handlers clear only X-Auth-Token, while the "ln" cookie is kept. For
                // exceptions rethrown by resolveUsernameFromToken, the cookie was already cleared
                // there.
                TokenCleanupUtil.cleanToken("X-Auth-Token", response);
                LOGGER.error("Unable to get the JWT token from Bearer token", e);
                mv = new ModelAndView("redirect:"+this.baseURL+"?excel=Y&error=illegal-token");    // illegal token condition
            } catch (ExpiredJwtException e)
            {
                TokenCleanupUtil.cleanToken("X-Auth-Token", response);
                LOGGER.error("JWT Token has expired of Bearer token", e);
                mv = new ModelAndView("redirect:"+this.baseURL+"?excel=Y&error=expired-token");   // expired token condition
            } catch (SignatureException e)
            {
                TokenCleanupUtil.cleanToken("X-Auth-Token", response);
                LOGGER.error("Invalid Signature of Bearer token", e);
                mv = new ModelAndView("redirect:"+this.baseURL+"?excel=Y&error=invalid-signature-token");   // invalid signature condition
            } catch (MalformedJwtException e)
            {
                TokenCleanupUtil.cleanToken("X-Auth-Token", response);
                LOGGER.error("Malformed token of Bearer token", e);
                mv = new ModelAndView("redirect:"+this.baseURL+"?excel=Y&error=malformed-token");   // malformed token
            }
        } else
        {
            // With no token at all, both cookies are cleared so no partial session state remains.
            TokenCleanupUtil.cleanToken("X-Auth-Token", response);
            TokenCleanupUtil.cleanToken("ln", response);
            mv = new ModelAndView("redirect:"+this.baseURL+"?excel=Y&error=auth-token-not-found");    // token not found
        }

        return mv;
    }

    /**
     * Extracts the login name. Either caught exception is rethrown after clearing the cookie, and
     * all exceptions reach the caller's handlers.
     */
    private String resolveUsernameFromToken(HttpServletResponse response, final String jotToken)
    {
        String username = null;

        try
        {
            // Exceptions other than the two caught here, such as signature or malformed-token
            // errors, propagate untouched to the caller's handlers.
            username = authTokenProvider.getUsernameFromToken(jotToken);
        } catch (IllegalArgumentException e)
        {
            TokenCleanupUtil.cleanToken("X-Auth-Token", response);
            LOGGER.error("Unable to get the JWT token from Bearer token", e);
            throw e;
        } catch (ExpiredJwtException e)
        {
            TokenCleanupUtil.cleanToken("X-Auth-Token", response);
            LOGGER.error("JWT Token has expired of Bearer token", e);
            throw e;
        }

        return username;
    }

}
