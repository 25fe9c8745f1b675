/*
 * Serves custom widgets to the client: listing, saving, loading, deleting, exporting them as
 * encrypted .ocw files, and emitting their JavaScript and icon CSS. Saves arrive through an Ext
 * Direct form post and a plain POST mapping. Both parse the optional JSON props string into
 * CustomWidgetProperty entries, attach them to the DTO and pass it to CustomWidgetService,
 * reporting failures in the ExtDirectFormPostResult instead of throwing. Reads and deletes go
 * straight to CustomWidgetRepository. Stored chart source code is wrapped in a generated function
 * whose name includes the widget id and object version.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.metaobjects.report.CustomWidgetProperty;
import com.mivirel.reporting.dto.CustomWidgetDTO;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.repositories.CustomWidgetRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.CustomWidgetService;
import com.mivirel.reporting.services.OrbitSerializationService;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("CustomWidgetController")
public class CustomWidgetController {
	private static final Logger logger = LoggerFactory.getLogger(CustomWidgetController.class);


	/**
	 * Used directly for every read and for delete in this class; saves go through
	 * customWidgetService instead.
	 */
	@Autowired
	private CustomWidgetRepository customWidgetRepository;
	
	@Autowired
	private CustomWidgetService customWidgetService;

	/**
	 * Produces the encrypted byte stream that downloadWidget writes as the .ocw file.
	 */
	@Autowired
	private OrbitSerializationService orbitSerializationService;

	/**
	 * Parses the props JSON string into a typed list of CustomWidgetProperty.
	 */
	@Autowired
	private ObjectMapper mapper;
	
	/** Find all custom widget details.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<CustomWidgetDTO> findAll() {

		logger.info("Fetching Customwidgets of owner [{}]", getLoggedInUserLogin());
		List<CustomWidgetDTO> customWidgetDTOs = customWidgetRepository.findAllWidgets();
		// Sorts by name ignoring case, e.g. "alpha" before "Beta", so the store lists widgets
		// alphabetically whatever order the repository returns.
		Collections.sort(customWidgetDTOs, new Comparator<CustomWidgetDTO>() {
			@Override
			public int compare(CustomWidgetDTO o1, CustomWidgetDTO o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		return new ExtDirectStoreResult<>(customWidgetDTOs);
	}
	
	
	/** Saves the custom widget.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).EDIT_CUSTOM_WIDGETS_REPORTS)")
	public ExtDirectFormPostResult saveCustomWidget(@RequestParam(value = "props" , required = false) String props,
																				@Valid CustomWidgetDTO customWidgetDTO,
																				BindingResult result) throws FileNotFoundException, IOException, NoHTMLScriptAllowedException {
		ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
		// Validation errors on the bound DTO surface as NoHTMLScriptAllowedException rather than
		// as field errors in the form result.
		if (result.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		List<CustomWidgetProperty> customWidgetProperty = null ;
		if(props != null){
			try {
				// Props that do not parse as a JSON array of properties leave the list null, and
				// the save still proceeds.
				customWidgetProperty = mapper
						.readValue(props, mapper.getTypeFactory().constructCollectionType(List.class, CustomWidgetProperty.class));
			} catch (Exception e) {
				// Ignore any conversion error
			}
		}
		
		// Set even when null, so the DTO always carries the outcome of this request's props
		// parsing into the save.
		customWidgetDTO.setWidgetProperties(customWidgetProperty);
		try {
			customWidgetService.saveCustomWidget(customWidgetDTO);
			logger.debug("Custom widget saved successfully. Name=>{}" , customWidgetDTO.getName());
		} catch (Exception e) {
			logger.error("Custom widget error", e);
			resp.addResultProperty("errormsg", e.getMessage());
			resp.setSuccess(false);
		}
		return resp;
	}

	/**
	 * Same flow as the Ext Direct save, except props arrives inside the DTO and an empty string is
	 * treated like an absent one.
	 */
	@PostMapping(value = "/web/secure/saveCustomWidget")
	@ResponseBody
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).EDIT_CUSTOM_WIDGETS_REPORTS)")
	public ExtDirectFormPostResult saveCustomWidget(@ModelAttribute  @Valid CustomWidgetDTO customWidgetDTO, BindingResult result ,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, NoHTMLScriptAllowedException{
		ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);

		if (result.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		List<CustomWidgetProperty> customWidgetProperty = null;
		String props = customWidgetDTO.getProps();
		if (props != null && !props.isEmpty()) {
			try {
				customWidgetProperty = mapper
						.readValue(props, mapper.getTypeFactory().constructCollectionType(List.class, CustomWidgetProperty.class));
			} catch (Exception e) {
				// Ignore any conversion error
			}
		}
		customWidgetDTO.setWidgetProperties(customWidgetProperty);
		
		try {
			customWidgetService.saveCustomWidget(customWidgetDTO);
			logger.debug("Custom widget saved successfully. Name=>{}" , customWidgetDTO.getName());
		} catch (Exception e) {
			logger.error("Custom widget error", e);
			resp.addResultProperty("errormsg", e.getMessage());
			resp.setSuccess(false);
		}
		return resp;
	}
	
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).EDIT_CUSTOM_WIDGETS_REPORTS)")
	public CustomWidgetDTO getCustomWidget(Long id) {
		return customWidgetRepository.findWidgetById(id);
	}
	/**
	 * Served as JavaScript: for id 7 at object version 3 the body is "function
	 * refresh_custom_widget_7_3(containerId, data, metaData, props, view){", then the stored
	 * source, then a closing brace. The version in the name gives each edit of a widget a distinct
	 * function.
	 */
	@GetMapping(value = "/web/**/customwidget/{id}", produces = "application/javascript;charset=UTF-8")
	@ResponseBody
	public String getCustomWidget(@PathVariable("id") long id) {
		CustomWidgetDTO customWidget = customWidgetRepository.findWidgetById(id);
		if (customWidget != null) {
			StringBuffer sb = new StringBuffer("function refresh_custom_widget_" + id +"_"+customWidget.getObjVersion()
					+ "(containerId, data, metaData, props, view){\r\n");
			sb.append(customWidget.getChartSourceCode());
			sb.append("\r\n" + "}");
			return sb.toString();
		}
		return null;
	}
	
	@ExtDirectMethod
	public String getCustomWidgetCode(Long id) {
		CustomWidgetDTO customWidget = customWidgetRepository.findWidgetById(id);
		if (customWidget != null) {
			StringBuffer sb = new StringBuffer("function refresh_custom_widget_" + id + "_"+customWidget.getObjVersion()+"(containerId, data, metaData, props, view){\r\n");
			sb.append(customWidget.getChartSourceCode());
			sb.append("\r\n" + "}");
			return sb.toString();
		}
		return null;
	}
	
	
	
	/**
	 * Delete custom widget
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELETE_CUSTOM_WIDGETS_REPORTS)")
	public void deleteCustomWidget(Long id) {
		logger.info("Delete custom widget with id [{}]", id);
		// Deletes by id directly through the repository, without going through
		// CustomWidgetService.
		customWidgetRepository.deleteById(id);
		
	}
	
	@GetMapping("/web/secure/get-widget-icon/{id}")
	public void downloadIcon(@PathVariable String id,
			HttpServletResponse response) throws Exception {
		// Decodes the stored base64 icon and writes the raw bytes, naming them with the stored
		// icon file name in Content-Disposition.
		CustomWidgetDTO customWidget = customWidgetRepository.findWidgetById(Long.parseLong(id));
		try {
			response.setContentType("application/force-download");
			response.setHeader("Content-Disposition", "inline;filename=\""
					+ customWidget.getIconFileName() + "\"");
			// convert base64 to byte stream
			byte[] imageByte=Base64.decodeBase64(customWidget.getBase64Icon());
			response.getOutputStream().write(imageByte);
			response.flushBuffer();
		} catch (Exception e) {
			logger.error("Error while downloading widget icon", e);
			// The error is logged and rethrown, so the failure still reaches the container.
			throw e;
		}
	}
	
	/**
	 * Downloads the custom widget as file (*.ocw)
	 */
	@PostMapping("/web/secure/get-widget/{id}")
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOWNLOAD_CUSTOM_WIDGETS_REPORTS)")
	public void downloadWidget(@PathVariable String id, ModelMap model,
			HttpServletResponse response) throws Exception {
		CustomWidgetDTO customWidgetDto = customWidgetRepository.findWidgetById(Long
				.parseLong(id));
		try {
			response.setContentType("application/force-download");
			// The id is cleared before serialization so the exported .ocw file carries no database
			// id.
			customWidgetDto.setId(null);
			String fileName = EscapeChars.forFileName(customWidgetDto.getName())+".ocw";
			response.setHeader("Content-Disposition", "inline;filename=\""
					+ fileName + "\"");
			// Writes the encrypted serialized DTO straight to the response stream, with a file
			// name made from the widget name passed through EscapeChars.forFileName plus ".ocw".
			IOUtils.write(orbitSerializationService.encryptObject(customWidgetDto).toByteArray(), response.getOutputStream());
		} catch (Exception e) {
			logger.error("Error while downloading widget", e);
			throw e;
		}
	}
	
	
	@ResponseBody
	@GetMapping(value = "/web/runtime/orbit-widgets.css", produces = "text/css; charset=UTF-8")
	public String getCustomWidgetsCss(HttpServletResponse response) throws Exception {
		
		// Marks the stylesheet publicly cacheable, with Expires one year ahead: 1000*60*60*24*365
		// = 31,536,000,000 ms from now.
		response.setHeader("Cache-Control", "public");
		response.setHeader("Pragma", "public");
		response.setContentType("text/css; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
        // 1 year
        response.setDateHeader("Expires", System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365);
		
		// inject style for font icon.
		StringBuffer bf = new StringBuffer(); 
		// Widgets without an icon produce no rule. Each with an icon gets a class
		// .orb-custom-widget-<id> whose background is a data URL built from the icon's extension
		// and base64 content; for example, icon.png gives data:image/png;base64,....
		List<CustomWidgetDTO> customWidgets = customWidgetRepository.findAllWidgets();
		for (CustomWidgetDTO customWidget : customWidgets) {
			if(customWidget.getBase64Icon() !=null ){
				String fileExt = "";
				// If reading the extension fails, the data URL is emitted as
				// data:image/;base64,... with no image subtype.
				try {
					fileExt = FilenameUtils.getExtension(customWidget.getIconFileName()) ;
				} catch (Exception e) {
					// Fall back to an empty extension
				}
				// The !important flags make these sizes and the background image take precedence
				// over other rules without !important; the 14px image is scaled into a 16px box.
				String style =  "{\r\n margin-top:2px !important;"+
				"\r\n background-size: 14px 14px !important;" + 
				"\r\n width:16px !important;"+ 
				"\r\n height:16px !important;"+ 
				"\r\n background-image:url('data:image/"+fileExt+";base64,"+customWidget.getBase64Icon()+"') !important;"+
				"\r\n"+"}"+
				"\r\n";
				bf.append(".orb-custom-widget-"+customWidget.getId()+style);
			}
		}
    	
		return bf.toString();
	}
	
	/**
	 * Within this class, used only for the log line in findAll.
	 */
	public String getLoggedInUserLogin() {
		return SecurityUtils.loggedInUser().getLogin();
	}
}
