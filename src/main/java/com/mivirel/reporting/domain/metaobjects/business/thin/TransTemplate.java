/*
 * Carries a report template between systems as plain fields, the template file included as raw
 * bytes. It mirrors the Template entity but holds no id and no report link.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

/**
 * A report's output template with its file contents. type holds the TemplateType name.
 */
public class TransTemplate implements ITransBase {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String code;
	private String type;
	private String outputType;
	private String fileName;
	/**
	 * Raw template file. The getter and setter hand over the array itself, so later changes to
	 * that array show up here.
	 */
	private byte[] fileContents;
	/**
	 * Boxed, so null is a third state besides true and false.
	 */
	private Boolean defaultFlag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getFileContents() {
		return fileContents;
	}

	public void setFileContents(byte[] fileContents) {
		this.fileContents = fileContents;
	}

	public Boolean getDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(Boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	@Override
	public String toString() {
		// Prints the file as its size, not its bytes: a 2048-byte file shows as fileContents=2048
		// bytes, a missing one as fileContents=null.
		return "TransTemplate [name=" + name + ", description=" + description + ", code=" + code + ", type=" + type
				+ ", outputType=" + outputType + ", fileName=" + fileName + ", fileContents="
				+ (fileContents == null ? null : fileContents.length + " bytes") + ", defaultFlag=" + defaultFlag
				+ "]";
	}

}
