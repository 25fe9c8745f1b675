/*
 * Exposes one GET endpoint that returns a NetSuite request payload built by
 * NetSuiteReuestPayloadBuilder; Spring serializes the returned object as the response body.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.services.external.NetSuiteReuestPayload;
import com.mivirel.reporting.services.external.NetSuiteReuestPayloadBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/services/external")
public class ExternalServiceAdapterController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalServiceAdapterController.class);

    @GetMapping(value = "/build-ns-link")
    public NetSuiteReuestPayload buildNSLink() {
        LOGGER.info("Building netsuite payload link");

        // The literal "nsServerUrl" is passed to newInstance as given, not a configured URL.
        return NetSuiteReuestPayloadBuilder.newInstance("nsServerUrl");
    }
}
