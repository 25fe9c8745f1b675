/*
 * Handles GET /{reportId}/reportOutputImage by adding the path's report id to the model and
 * returning home; as a @RestController, that text is written as the response body.
 */
package com.mivirel.reporting.web.controllers;

import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/{reportId}/reportOutputImage")
public class CaptureReportOutputImageController {

    public CaptureReportOutputImageController(){

    }
    @GetMapping
    public String home(@PathVariable Long reportId, Model model) {
        model.addAttribute("reportId", reportId);
        return "home";
    }
}
