package com.mivirel.reporting.externalplugin.controller.request;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * An external plugin as the client posts it (form post with the plugin archive) and as it is
 * sent back. An id of 0 means a new plugin.
 */
public class BaseExternalPluginRequestDTO {

	private Long id = 0L;
	private String name;
	private String description;
	private MultipartFile file;
	private String fileName;
	private String fileType;
	/** The programs of the plugin, stored as the plugin's PROGRAMS property. */
	@SuppressWarnings("rawtypes")
	private List programs;
	private Long userId;
	private String login;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public MultipartFile getFile() {
		return file;
	}

	public void setFile(MultipartFile file) {
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	@SuppressWarnings("rawtypes")
	public List getPrograms() {
		return programs;
	}

	@SuppressWarnings("rawtypes")
	public void setPrograms(List programs) {
		this.programs = programs;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}
}
