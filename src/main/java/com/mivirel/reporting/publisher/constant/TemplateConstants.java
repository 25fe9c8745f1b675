/*
 * Shared constants for report publishing: paths to .vm templates and an FO-to-HTML stylesheet,
 * bare names of generated working files, page-type markers, and the default page width.
 */
package com.mivirel.reporting.publisher.constant;

public class TemplateConstants {

	/**
	 * Non-HTML template set; each of these five has an html_ counterpart further down.
	 */
	public static final String TABLE_TEMPLATE = "templates/table.vm";
	public static final String IMAGE_TEMPLATE = "templates/image.vm";
	public static final String MULTI_PAGE_DASHBOARD_TEMPLATE = "templates/multi_dashboard.vm";
	public static final String SINGLE_PAGE_DASHBOARD_TEMPLATE = "templates/single_dashboard.vm";
	public static final String TOC_TEMPLATE = "templates/toc.vm";
	public static final String HTML_TABLE_TEMPLATE = "templates/html_table_template.vm";
	public static final String HTML_IMAGE_TEMPLATE = "templates/html_image_template.vm";
	public static final String HTML_MULTI_PAGE_DASHBOARD_TEMPLATE = "templates/html_multi_dashboard.vm";
	public static final String HTML_SINGLE_PAGE_DASHBOARD_TEMPLATE = "templates/html_single_dashboard.vm";
	public static final String HTML_TOC_TEMPLATE = "templates/html_toc.vm";
	public static final String FO_2_HTML = "templates/fo2html.xsl";

	/**
	 * Bare file names with no directory part, unlike the template paths above.
	 */
	public static final String GENERATED_XSL = "generated-fo.xsl";
	public static final String COMPLETE_FO_XSL = "complete_fo.xsl";
	public static final String REPORT_DATA = "report-data.xml";

	public static final String MULTIPLE = "MULTIPLE";
	public static final String SINGLE = "SINGLE";
	/**
	 * Page width measured in parts. PublisherService uses 12 both as the default width of a lone
	 * table or image and as the column count of the dashboard wrapping it, so that part spans the
	 * full page.
	 */
	public static final int PAGE_DEFAULT_WIDTH_IN_PARTS = 12;

	public static final String DASH_HTML_BODY = "templates/dash_html_template_body.html";
	public static final String DASH_HTML_HEAD = "templates/dash_html_template_head.html";
}
