/*
 * Stand-in for com.aspose.words.SaveFormat of Aspose.Words for Java (commercial; not served by
 * any public registry). The formats the stand-in Document can write, with Aspose's codes.
 */
package com.aspose.words;

public final class SaveFormat {

	public static final int UNKNOWN = 0;
	public static final int DOCX = 20;
	public static final int PDF = 40;
	public static final int HTML = 50;

	private SaveFormat() {
	}

	/**
	 * The code of a format name such as "PDF" (case ignored); UNKNOWN for any other name.
	 */
	public static int fromName(String name) {
		if (name == null) {
			return UNKNOWN;
		}
		switch (name.toUpperCase()) {
		case "DOCX":
			return DOCX;
		case "PDF":
			return PDF;
		case "HTML":
			return HTML;
		default:
			return UNKNOWN;
		}
	}
}
