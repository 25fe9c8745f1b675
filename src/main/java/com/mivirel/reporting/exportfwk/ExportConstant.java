/*
 * Format names equal to the text each ExportFormat constant gives from toString, and the column
 * keys TranslationMapper uses. A CUSTOM ExportProfile must list these keys as its column codes.
 */
package com.mivirel.reporting.exportfwk;

public class ExportConstant {
	
	private ExportConstant() {} 
	
	public static final String CSV = "csv";
	public static final String EXCEL = "excel";

	
	
	public static final String TRANSLATION_ID = "id";
	public static final String TRANSLATION_SCREEN_NAME = "screenName";
	public static final String TRANSLATION_LABEL_KEY = "labelKey";
	public static final String TRANSLATION_LABEL_VALUE = "labelValue";
	public static final String TRANSLATION_DEFAULT_LABEL = "defaultLabel";
	public static final String TRANSLATION_LOCALE_CODE = "localeCode";
		

}
