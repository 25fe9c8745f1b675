/*
 * Creates or updates a custom chart widget from a request object and persists it with one
 * repository save. The target entity is resolved in this order: by marketplace key, then by id,
 * and finally as a new widget.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.report.CustomWidget;
import com.mivirel.reporting.dto.CustomWidgetDTO;
import com.mivirel.reporting.repositories.CustomWidgetRepository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Base64;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomWidgetService {
	
	private static final Logger logger = LoggerFactory.getLogger(CustomWidgetService.class);
	
	@Autowired
	private CustomWidgetRepository customWidgetRepository;


	@Transactional
	public void saveCustomWidget(CustomWidgetDTO customWidgetDTO) throws FileNotFoundException, IOException {
		CustomWidget customWidget = null;
		boolean fromMaketPlace = false;
		if (customWidgetDTO.getMarketPlaceWidgetkey() != null) {
			// If the marketplace key matches no widget, fromMaketPlace still becomes true and
			// resolution falls through to the id lookup or a new widget below.
			customWidget = customWidgetRepository.findOneByMarketPlaceWidgetkey(customWidgetDTO.getMarketPlaceWidgetkey());
			fromMaketPlace = true;
		}
		if (customWidget == null) {
			if (customWidgetDTO.getId() != null) {
				customWidget = customWidgetRepository.getOne(customWidgetDTO.getId());
				// The object version is bumped only on an id-based update. A null or non-positive
				// version becomes 1 and 3 becomes 4; a widget found by marketplace key keeps its
				// version.
				customWidget.setObjVersion((customWidget.getObjVersion() != null && customWidget.getObjVersion() >0)?customWidget.getObjVersion()+1:1);
			} else {
				customWidget = new CustomWidget();
				customWidget.setObjVersion(1);
			}
		}
		
		// The axis values are stored as one comma-joined string, so ["x","y"] becomes "x,y", and a
		// null axis gives null.
		String axis = StringUtils.join(customWidgetDTO.getAxis(), ",");
		logger.debug("Axis=>{}",axis);
		customWidget.setMarketPlaceWidgetkey(customWidgetDTO.getMarketPlaceWidgetkey());
		customWidget.setDefaultLocaleName(customWidgetDTO.getName());
		customWidget.setDefaultLocaleDescription(customWidgetDTO.getDescription());
		// If no chart library is given and the source language is not "JAVASCRIPT", the source
		// language is used as the library. With language "X" and a blank library, "X" is stored.
		if (StringUtils.isBlank(customWidgetDTO.getChartLibrary()) && !"JAVASCRIPT".equals(customWidgetDTO.getSourceLanguage())) {
			customWidget.setChartLibrary(customWidgetDTO.getSourceLanguage());
		} else {
			customWidget.setChartLibrary(customWidgetDTO.getChartLibrary());
		}
		
		customWidget.setChartSourceCode(customWidgetDTO.getChartSourceCode());
		customWidget.setCssCode(customWidgetDTO.getCssCode());
		customWidget.setGroup(customWidgetDTO.getGroup());
		customWidget.setWidgetProperties(customWidgetDTO.getWidgetProperties());
		customWidget.setAxis(axis);
		customWidget.setSourceLanguage(customWidgetDTO.getSourceLanguage());
		customWidget.setIconCls(customWidgetDTO.getIconCls());
		// Marketplace widgets take the icon name and Base64 data as given. An uploaded icon is
		// Base64-encoded from its bytes. With no upload and a blank file name, the icon is
		// cleared; with no upload and a non-blank name, the existing icon is kept.
		if (fromMaketPlace) {
			customWidget.setIconFileName(customWidgetDTO.getIconFileName());
			customWidget.setBase64Icon(customWidgetDTO.getBase64Icon());
		} else if (customWidgetDTO.getWidgetIcon() != null) {
			customWidget.setIconFileName(customWidgetDTO.getIconFileName());
			byte[] imageBytes = customWidgetDTO.getWidgetIcon().getBytes();				
			String base64 = Base64.getEncoder().encodeToString(imageBytes);
			customWidget.setBase64Icon(base64);
		} else if (StringUtils.isBlank(customWidgetDTO.getIconFileName())){
			customWidget.setIconFileName(null);
			customWidget.setBase64Icon(null);
		}
		customWidgetRepository.save(customWidget);
	}

	
}
