package com.mivirel.reporting.web.controllers;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Moves the cookies that a controller puts into its model (for example the XL-Auth-Token of the
 * finance Excel login success view) onto the response, and out of the model handed to the view.
 */
@Component
public class ModelCookieInterceptor implements HandlerInterceptor {

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) {
        if (modelAndView == null) {
            return;
        }
        for (Iterator<Map.Entry<String, Object>> it = modelAndView.getModel().entrySet().iterator(); it.hasNext();) {
            Object value = it.next().getValue();
            if (value instanceof Cookie) {
                response.addCookie((Cookie) value);
                it.remove();
            }
        }
    }
}
