/*
 * Static helper that turns an ExternalPlugin into its response DTO; the private constructor on an
 * abstract class stops any instance being made.
 */
package com.mivirel.reporting.externalplugin.service.impl;

import com.mivirel.reporting.collaboration.util.CollaborationBeanUtils;
import com.mivirel.reporting.externalplugin.controller.response.ExternalPluginResponseDTO;
import com.mivirel.reporting.externalplugin.entity.ExternalPlugin;

import java.util.Map;

public abstract class ObjectAdaptorUtils {

	private ObjectAdaptorUtils() {

	}

	public static ExternalPluginResponseDTO transformToExternalPluginResponse(ExternalPlugin externalPlugin) {

		ExternalPluginResponseDTO externalPluginResponseDTO = new ExternalPluginResponseDTO();

		Map<String, Object> properties = externalPlugin.getProperties();

		// Name and description come from the properties map under "name" and "description" for
		// "en", not from the entity's locale getters.
		String name = CollaborationBeanUtils.getPropertyFromMap(properties, "name", "en");

		String description = CollaborationBeanUtils.getPropertyFromMap(properties, "description", "en");

		externalPluginResponseDTO.setDescription(description);

		externalPluginResponseDTO.setId(externalPlugin.getId());

		externalPluginResponseDTO.setName(name);

		// The owner must be set, since its login is read here.
		externalPluginResponseDTO.setCreatedBy(externalPlugin.getOwner().getLogin());
		externalPluginResponseDTO.setCreatedDate(externalPlugin.getCreatedDate());

		externalPluginResponseDTO.setAttachmentName(externalPlugin.getAttachmentName());
		externalPluginResponseDTO.setAttachmentType(externalPlugin.getAttachmentType());

		// The entity's full property map is also exposed as attributeProps, alongside the name and
		// description taken from it.
		externalPluginResponseDTO.setAttributeProps(externalPlugin.getProperties());

		return externalPluginResponseDTO;
	}

}
