/*
 * Wraps each non-static request once per request before passing it down the chain, so later
 * readers get a wrapper built with the configured strict-filtering flag and field whitelist. JSON
 * bodies get a CachedBodyHttpServletRequest, and every other request gets a
 * FormDataRequestWrapper. The filter itself never answers a request; it always calls the chain
 * with the wrapper.
 */
package com.mivirel.reporting.web.filter;

import com.mivirel.reporting.web.request.wrapper.CachedBodyHttpServletRequest;
import com.mivirel.reporting.web.request.wrapper.FormDataRequestWrapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class ExtDirectRouterDataCheckFilter extends OncePerRequestFilter {
	
	private final boolean strictFiltering;
	private final List<String> whiteListFields;
	
	public ExtDirectRouterDataCheckFilter(boolean strictFiltering, List<String> whiteListFields) {
		this.strictFiltering=strictFiltering;
		// A null whitelist becomes an empty list, so the wrappers never receive null.
		if(whiteListFields==null) {
			this.whiteListFields=Collections.emptyList();
		}else
			this.whiteListFields=whiteListFields;
	}
	

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {

		final String contentType = request.getContentType();
		HttpServletRequestWrapper httpServletRequestWrapper = null;
		
        // Using contains rather than equals lets content types with parameters, such as
        // application/json;charset=UTF-8, still match.
        if (StringUtils.isNotBlank(contentType) && (contentType.contains("application/json"))) {
            final CachedBodyHttpServletRequest cachedBodyHttpServletRequest = new CachedBodyHttpServletRequest(request, strictFiltering, whiteListFields);
            httpServletRequestWrapper = cachedBodyHttpServletRequest;   
        }
        else if (StringUtils.isNotBlank(contentType) && (contentType.contains("application/x-www-form-urlencoded"))) {
        	httpServletRequestWrapper = new FormDataRequestWrapper(request, strictFiltering, whiteListFields);
        }
        else {
        	// Any other or missing content type, for example multipart or a bodiless GET, also
        	// gets the form-data wrapper.
        	httpServletRequestWrapper = new FormDataRequestWrapper(request, strictFiltering, whiteListFields);
        }
      	
         filterChain.doFilter(httpServletRequestWrapper, response);
	
	}


	@Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // The leading and trailing (.*) groups make the folder pattern match any URI containing
        // resources, orbitui or locale anywhere, for example /app/orbitui/main.js or
        // /x/localeSettings; the second pattern matches any URI ending in a listed static
        // extension.
        final String staticFilesFolderRegex = "^(.*)?\\/?(resources|orbitui|locale)[\\/]?(?:(.*)?[\\/]?)$";
        final String staticFilesRegex = ".*\\.(js|css|gif|png|jpg|jpeg|json|ico|bmp|svg|ttf|woff2)$";
        final String uri = request.getRequestURI();
        return Pattern.matches(staticFilesFolderRegex, uri) || Pattern.matches(staticFilesRegex, uri);
    }
	
	

	
}
