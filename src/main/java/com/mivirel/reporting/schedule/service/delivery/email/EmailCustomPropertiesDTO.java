package com.mivirel.reporting.schedule.service.delivery.email;

import com.mivirel.reporting.publisher.model.PublishModel;

import java.util.Map;

/**
 * What one e-mail carries besides its addresses: the template and the tokens substituted into it,
 * the file to attach and the name it is attached under, and the published model whose images are embedded when inline is set.
 */
public class EmailCustomPropertiesDTO {

	private String template;
	private Map<String, String> args;
	private String attachmentPath;
	private String attachmentName;
	private boolean inlineFlag;
	private PublishModel publishModel;

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public Map<String, String> getArgs() {
		return args;
	}

	public void setArgs(Map<String, String> args) {
		this.args = args;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public boolean isInlineFlag() {
		return inlineFlag;
	}

	public void setInlineFlag(boolean inlineFlag) {
		this.inlineFlag = inlineFlag;
	}

	public PublishModel getPublishModel() {
		return publishModel;
	}

	public void setPublishModel(PublishModel publishModel) {
		this.publishModel = publishModel;
	}
}
