/*
 * Stand-in for com.aspose.words.HtmlSaveOptions of Aspose.Words for Java (commercial; not served
 * by any public registry). Only the setters Orbit calls. The stand-in Document writes one
 * self-contained HTML file with its images embedded, whatever these are set to: docx4j, which does
 * the conversion, writes no round-trip information and does not embed fonts.
 */
package com.aspose.words;

public class HtmlSaveOptions {

	private boolean exportRoundtripInformation;
	private boolean exportFontsAsBase64;

	public void setExportRoundtripInformation(boolean exportRoundtripInformation) {
		this.exportRoundtripInformation = exportRoundtripInformation;
	}

	public boolean getExportRoundtripInformation() {
		return exportRoundtripInformation;
	}

	public void setExportFontsAsBase64(boolean exportFontsAsBase64) {
		this.exportFontsAsBase64 = exportFontsAsBase64;
	}

	public boolean getExportFontsAsBase64() {
		return exportFontsAsBase64;
	}
}
