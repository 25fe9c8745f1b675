/*
 * Spring MVC interceptor that lets every request through except an AJAX call made while no user is
 * logged in, which gets error status 901 unless its requesttype parameter is fpwd or external. A
 * request counts as AJAX only when the ORBIT-X-Requested-With header equals XMLHttpRequest, so
 * anonymous non-AJAX requests always pass.
 */
package com.mivirel.reporting.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class AuthenticationCheckIntercepter extends HandlerInterceptorAdapter {

    /**
     * Status passed to sendError for rejected anonymous AJAX calls.
     */
    private int customSessionExpiredErrorCode = 901;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The superclass preHandle returns true, so every branch except the rejected AJAX call
        // lets the handler run.
        if (SecurityUtils.getUserDetils() == null) {
            if (isAjaxRequest(request)) {
                if ("fpwd".equals(request.getParameter("requesttype"))) {
                    return super.preHandle(request, response, handler);
                } else if ("external".equals(request.getParameter("requesttype"))) {
                    return super.preHandle(request, response, handler);
                }else {
                    // Returning false after sendError stops the handler chain, so the response
                    // carries only the error status.
                    response.sendError(customSessionExpiredErrorCode);
					return false;
                }
            } else {
                return true;
            }
        } else {
            return super.preHandle(request, response, handler);
        }
    }

    private boolean isAjaxRequest(HttpServletRequest request) {
        String ajaxHeader = request.getHeader("ORBIT-X-Requested-With");

        if ("XMLHttpRequest".equals(ajaxHeader))
            return true;
        else
            return false;
    }
}
