package com.mivirel.reporting.publisher.model;

import com.mivirel.reporting.publisher.util.PublisherUtil;

/**
 * A part rendered as an image file. The image id is the Content-ID under which e-mails embed the
 * image ("cid:" + imageId); each new model gets its own.
 */
public class ImageModel extends PublishModel {

	private static final long serialVersionUID = 1L;

	private String imageUrl;
	private String imageId;

	public ImageModel(String imageUrl) {
		super(PortletType.IMAGE);
		this.imageUrl = imageUrl;
		this.imageId = PublisherUtil.generateUniqueId();
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
}
