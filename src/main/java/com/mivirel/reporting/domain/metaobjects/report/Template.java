/*
 * Maps one template file of a report to orb_report_template. It holds naming fields, type and
 * output type as text, the file bytes as a LOB and a lazy link to the owning Report. The file and
 * the report are kept out of JSON and out of toString, so listing templates sends only their
 * descriptive fields.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.AbstractAuditingEntity;
import com.mivirel.reporting.domain.metaobjects.business.types.TemplateType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An output template file of a report (Word, Excel, XSL-FO ...). type holds the TemplateType
 * name; code is the report-unique short name, stored in upper case by the callers.
 */
@Entity
@Table(name = "orb_report_template")
public class Template extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "code")
	private String code;

	@Column(name = "description", length = 2000)
	private String description;

	/**
	 * Stored as text. The TemplateType overload of setType fills it from the enum, while the
	 * String overload takes any value.
	 */
	@Column(name = "template_type")
	private String type;

	@Column(name = "output_type")
	private String outputType;

	@Column(name = "file_name", length = 2000)
	private String fileName;

	/**
	 * The file itself; left out of JSON (it is downloaded on its own).
	 */
	@Lob
	@Column(name = "file_contents")
	@JsonIgnore
	private byte[] fileContents;

	/**
	 * Boxed, so null is possible besides true and false.
	 */
	@Column(name = "default_flag")
	private Boolean defaultFlag;

	/**
	 * Lazy and ignored by Jackson, so a template's JSON neither loads nor embeds its report.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "report_id")
	@JsonIgnore
	private Report report;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	/**
	 * Accepts any text, not only a TemplateType name, so a value read back may not pass
	 * TemplateType.valueOf.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Stores the constant name, so getType of an ORBIT template gives "ORBIT".
	 */
	public void setType(TemplateType type) {
		// A null type clears the column rather than throwing, since name() is called only on a
		// non-null value.
		this.type = type == null ? null : type.name();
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

	/**
	 * Keeps the array passed in; nothing copies it, so later changes to that array reach the
	 * stored bytes.
	 */
	public void setFileContents(byte[] fileContents) {
		this.fileContents = fileContents;
	}

	public Boolean getDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(Boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}

	@Override
	public String toString() {
		// Leaves out the file bytes and the report, so logging a template neither prints a large
		// LOB nor loads the lazy report.
		return "Template [id=" + id + ", name=" + name + ", code=" + code + ", type=" + type + ", outputType="
				+ outputType + ", fileName=" + fileName + "]";
	}
}
