package com.mivirel.reporting.domain.metaobjects.business.types;

/**
 * Kind of a report output template; Template stores the constant name. ORBIT templates are
 * filled by the YARG publisher, XSLFO templates by the XSL-FO transformation.
 */
public enum TemplateType {
	ORBIT,
	XSLFO;
}
