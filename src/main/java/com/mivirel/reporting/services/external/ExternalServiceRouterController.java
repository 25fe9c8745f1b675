package com.mivirel.reporting.services.external;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * Sencha(ExtDirect) controller class for external services.
 * 
 */

@Controller("ExternalServiceRouterController")
public class ExternalServiceRouterController {

	/**
	 * Lists the external services; currently always returns null.
	 */
	@ExtDirectMethod
	public List<String> getExternalServices() {
		// Callers must treat null as meaning no services; an empty list is never returned here.
		return null;
	}
}
