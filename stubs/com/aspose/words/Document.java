/*
 * Stand-in for com.aspose.words.Document of Aspose.Words for Java (commercial; not served by any
 * public registry). Only the members Orbit calls, for .docx files: the work is handed to docx4j
 * (on the classpath with YARG): PDF through docx4j-export-fo and FOP, HTML through docx4j's HTML
 * exporter, write protection through the document settings part. Binary .doc files cannot be read
 * and make the constructor throw.
 */
package com.aspose.words;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.docx4j.Docx4J;
import org.docx4j.convert.out.HTMLSettings;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.org.apache.poi.poifs.crypt.HashAlgorithm;
import org.docx4j.wml.STDocProtect;

public class Document {

	private final WordprocessingMLPackage wordPackage;
	private final WriteProtection writeProtection = new WriteProtection();

	public Document(String fileName) throws Exception {
		this.wordPackage = Docx4J.load(new File(fileName));
	}

	public WriteProtection getWriteProtection() {
		return writeProtection;
	}

	/**
	 * Saves as .docx, write-protected when a password was set.
	 */
	public void save(String fileName) throws Exception {
		save(fileName, SaveFormat.DOCX);
	}

	public void save(String fileName, int saveFormat) throws Exception {
		try (OutputStream out = new FileOutputStream(fileName)) {
			save(out, saveFormat);
		}
	}

	public void save(String fileName, HtmlSaveOptions options) throws Exception {
		save(fileName, SaveFormat.HTML);
	}

	public void save(OutputStream out, int saveFormat) throws Exception {
		switch (saveFormat) {
		case SaveFormat.DOCX:
			if (writeProtection.getPassword() != null) {
				wordPackage.getMainDocumentPart().getDocumentSettingsPart(true)
						.protectRestrictEditing(STDocProtect.READ_ONLY, writeProtection.getPassword(), HashAlgorithm.sha512);
			}
			wordPackage.save(out);
			break;
		case SaveFormat.PDF:
			Docx4J.toPDF(wordPackage, out);
			break;
		case SaveFormat.HTML:
			HTMLSettings settings = Docx4J.createHTMLSettings();
			settings.setWmlPackage(wordPackage);
			// An empty image directory makes docx4j embed the images as data URIs.
			settings.setImageDirPath("");
			Docx4J.toHTML(settings, out, Docx4J.FLAG_EXPORT_PREFER_XSL);
			break;
		default:
			throw new IllegalArgumentException("Save format " + saveFormat + " is not supported");
		}
	}
}
