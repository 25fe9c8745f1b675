/*
 * Maps fixed views under /web/secure: the orb-version page and the reporting home page, each
 * reachable by both GET and POST. No handler reads its request or parameters. Each one only
 * returns a view name, or a ModelAndView for the same template.
 */
package com.mivirel.reporting.web.controllers;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/web/secure")
public class SecureReportViewController {

    
    @Value("${orbit.token.auth.jot.expire.time:20}")
    private int JWT_TOKEN_VALIDITY;
    
    /**
     * The POST and GET forms of /orb-version resolve to the same "orb-version" view, as /home does
     * to "reporting".
     */
    @PostMapping(value = "/orb-version")
    public String buildOrbVersion() {
	return "orb-version";
    }

    @PostMapping(value = "/home")
    public String redirectHome() {
	return "reporting";
    }
    
    @GetMapping(value = "/orb-version")
    public String redirectOrbVersion() {
	return "orb-version";
    }

    @GetMapping(value = "/home")
    public ModelAndView home(HttpServletRequest request, @RequestParam Map<String, String> requestParams) {
	return new ModelAndView("reporting");
    }

}
