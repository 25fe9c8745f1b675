/*
 * Carries the editable fields of a business unit between the tenant form and the server as a plain
 * bean with a getter and setter for each field. Its validation annotations are checked when the
 * bound object is validated. Only shortName and adminId have format or size rules. id,
 * metadataDatasourceId, active, logo and headerHtml carry no constraint at all.
 */
package com.mivirel.reporting.domain.security;

import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

/**
 * Form data of a business unit (tenant) posted to /web/secure/savetenant, with the same
 * constraints as the Tenant it is copied into.
 */
public class TenantDTO {

	private Long id;

	@NoHtmlScriptAllowed
	private String name;

	/**
	 * Bean Validation treats a null shortName as valid, so this checks only a given value: 2 to 30
	 * characters, the first and last a letter, digit or underscore, with hyphens allowed only in
	 * between. For example "sales-eu" passes, while "a" (one character) and "eu-" (ends with a
	 * hyphen) fail.
	 */
	@Pattern(regexp = "^\\w[\\w-]{0,28}\\w$")
	@NoHtmlScriptAllowed
	private String shortName;

	@NoHtmlScriptAllowed
	private String description;

	@NoHtmlScriptAllowed
	private String logoPath;

	@NoHtmlScriptAllowed
	private String bannerText;

	@NoHtmlScriptAllowed
	private String copyrightText;

	@NoHtmlScriptAllowed
	private String adminEmail;

	private Long metadataDatasourceId;

	@NoHtmlScriptAllowed
	private String stagingDatasourceKey;

	/**
	 * Starts as true, so a tenant posted without this field counts as active. Being a Boolean, it
	 * can still be bound to an explicit null.
	 */
	private Boolean active = true;

	@NotNull
	@NoHtmlScriptAllowed
	@Pattern(regexp = "^[a-zA-Z0-9.]*$")
	@Size(min = 1, max = 50)
	private String adminId = "orbit";

	private byte[] logo;

	private String headerHtml;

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

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public String getBannerText() {
		return bannerText;
	}

	public void setBannerText(String bannerText) {
		this.bannerText = bannerText;
	}

	public String getCopyrightText() {
		return copyrightText;
	}

	public void setCopyrightText(String copyrightText) {
		this.copyrightText = copyrightText;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public Long getMetadataDatasourceId() {
		return metadataDatasourceId;
	}

	public void setMetadataDatasourceId(Long metadataDatasourceId) {
		this.metadataDatasourceId = metadataDatasourceId;
	}

	public String getStagingDatasourceKey() {
		return stagingDatasourceKey;
	}

	public void setStagingDatasourceKey(String stagingDatasourceKey) {
		this.stagingDatasourceKey = stagingDatasourceKey;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getAdminId() {
		return adminId;
	}

	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}

	public byte[] getLogo() {
		return logo;
	}

	public void setLogo(byte[] logo) {
		this.logo = logo;
	}

	public String getHeaderHtml() {
		return headerHtml;
	}

	public void setHeaderHtml(String headerHtml) {
		this.headerHtml = headerHtml;
	}
}
