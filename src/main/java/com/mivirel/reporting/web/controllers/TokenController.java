/*
 * A Spring controller bean with no request mappings; its one method ignores the parameter map and
 * always returns -1 as a Long.
 */
package com.mivirel.reporting.web.controllers;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Controller
public class TokenController {

    private static final Logger logger = LoggerFactory.getLogger(TokenController.class);

    public Long populateParameters(HashMap<String, Object> parameters) {
	return -1L;
    }
}
