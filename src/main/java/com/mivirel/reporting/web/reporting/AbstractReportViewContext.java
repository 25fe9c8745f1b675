package com.mivirel.reporting.web.reporting;

/**
 * Abstract base class of all the report view details.
 * 
 */
public abstract class AbstractReportViewContext {

}
