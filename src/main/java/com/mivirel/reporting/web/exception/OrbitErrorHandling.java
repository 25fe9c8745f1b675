/*
 * Renders error views for the servlet container's /error dispatch. A non-blank access-denied query
 * parameter goes straight to the error/401 view. Otherwise the container-set status code picks a
 * view name under error/, and the exception message, or a default text, is placed in the model as
 * "error".
 */
package com.mivirel.reporting.web.exception;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class OrbitErrorHandling implements ErrorController {

	@RequestMapping("/error")
    public ModelAndView handleError(HttpServletRequest request) {
		
		ModelAndView mv = null;
		String error = null;
		String accessDenied = request.getParameter("access-denied");
        String errorPath="error/";
        if(StringUtils.isNotBlank(accessDenied)) {
        	errorPath += "401";
        	mv = new ModelAndView(errorPath);
        	return mv;
        }
        // These request attributes are set by the servlet container on an error dispatch; on a
        // direct request to /error both are null, which renders error/error with "Resource not
        // found".
        Integer statusCode = (Integer)request.getAttribute("javax.servlet.error.status_code");
        Exception exception = (Exception)request.getAttribute("javax.servlet.error.exception");
        if(exception!=null && exception.getMessage()!=null) {
        	error = exception.getMessage();
        }
        if(statusCode==null) {
        	errorPath += "error"; 
        }
        else if (statusCode.equals(401) || statusCode.equals(403) || statusCode.equals(404) || statusCode.equals(500) || statusCode.equals(501)) {
            // Only 401, 403, 404, 500 and 501 have their own view; for example status 418 falls to
            // the else branch and renders error/error.
            errorPath += String.valueOf(statusCode);
        }
        else {
        	errorPath += "error";
        }
        
        
        mv = new ModelAndView(errorPath);
        
        if(StringUtils.isBlank(error)) error = "Resource not found";
        
        mv.addObject("error", error);
        
        return mv;
    }
	
	public String getErrorPath() {
		
		return "/error";
	}

}
