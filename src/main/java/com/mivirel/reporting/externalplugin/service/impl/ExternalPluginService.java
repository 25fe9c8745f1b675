/*
 * Creates, updates, lists and converts external plugin entities, with all persistence going
 * through ExternalPluginRepository. saveExternalPlugin handles both creation and update, chosen by
 * the request id. It copies the uploaded file into the entity and registers an audit event after
 * saving. updateExternalPlugin changes an existing plugin without auditing. Both write paths set
 * the current user as owner and store name and description under the "en" locale. Listing maps
 * every stored plugin through ObjectAdaptorUtils, and the two convert methods map between the
 * entity and BaseExternalPluginRequestDTO without saving.
 */
package com.mivirel.reporting.externalplugin.service.impl;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ExternalPluginAuditTranslator;
import com.mivirel.reporting.externalplugin.controller.request.BaseExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.request.CreateExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.request.GetExternalPluginRequestDTO;
import com.mivirel.reporting.externalplugin.controller.response.ExternalPluginResponseDTO;
import com.mivirel.reporting.externalplugin.entity.ExternalPlugin;
import com.mivirel.reporting.externalplugin.exception.ExternalPluginException;
import com.mivirel.reporting.externalplugin.repository.ExternalPluginRepository;
import com.mivirel.reporting.externalplugin.service.IExternalPluginService;
import com.mivirel.reporting.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExternalPluginService implements IExternalPluginService{

	private final static Logger LOGGER = LoggerFactory.getLogger(ExternalPluginService.class);


	@Autowired
	private ExternalPluginRepository externalPluginRepository;

	/**
	 * Receives an audit builder only from saveExternalPlugin, after the entity has been saved.
	 */
	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;



	/**
	 * Loads every plugin no matter what the request holds; the request supplies only the login for
	 * the debug log, and an empty table gives an empty list.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ExternalPluginResponseDTO> findAllExternalPlugin(GetExternalPluginRequestDTO externalPluginRequestDTO) {
		List<ExternalPlugin> externalPlugins = externalPluginRepository.findAll();
		List<ExternalPluginResponseDTO> externalPluginResponseDTOs = externalPlugins.stream().map(externalPlugin -> {
			return ObjectAdaptorUtils.transformToExternalPluginResponse(externalPlugin);
		}).collect(Collectors.toList());
		LOGGER.debug("Returning ExternalPlugin by user id [{}] and result size is [{}]", externalPluginRequestDTO.getLogin(), externalPluginResponseDTOs.size());
		return externalPluginResponseDTOs;
	}

	
	
	@Override
	@Transactional
	public Long saveExternalPlugin(CreateExternalPluginRequestDTO externalPluginRequestDTO) throws ExternalPluginException{
		LOGGER.info("Creating new plugin by user [{}]", SecurityUtils.loggedInUser());
		Long id = 0L;
		ByteArrayInputStream bais = null;
		EventContext eventContext = null;
		try {
			LOGGER.debug("Save plugin file content type is [{}]", externalPluginRequestDTO.getFile()!=null?externalPluginRequestDTO.getFile().getContentType():null);
			ExternalPlugin externalPlugin = null;
			ExternalPlugin oldExternalPlugin = null;
			byte[] bs = null;
			String fileName = null;
			// The id picks the path: for example, 42 loads plugin 42 for update, while 0 or a
			// negative id builds a new plugin.
			if(externalPluginRequestDTO.getId()>0L)
			{
					// getOne returns a lazy reference, so a missing row shows up as an exception
					// only when its fields are first read below.
					externalPlugin = externalPluginRepository.getOne(externalPluginRequestDTO.getId());
					// On update the file is optional; without one, bs stays null and the stored
					// attachment is left as it was.
					if (externalPluginRequestDTO.getFile() != null ) {
	 						fileName = externalPluginRequestDTO.getFile().getOriginalFilename();
							bs = externalPluginRequestDTO.getFile().getBytes();
					}	
					// old external plugin //
					oldExternalPlugin = new ExternalPlugin();
					oldExternalPlugin.setName(externalPlugin.getName());
					oldExternalPlugin.setDescription(externalPlugin.getDescription());
					oldExternalPlugin.setAttachmentName(externalPlugin.getAttachmentName());
			}else{
				     externalPlugin = new ExternalPlugin();
			         // A new plugin needs a file; this throws before anything is built or saved.
			         if (externalPluginRequestDTO.getFile() == null ) {
			        	 	throw new ExternalPluginException("No Program file attached");
			         }
		     	fileName = externalPluginRequestDTO.getFile().getOriginalFilename();
				bs = externalPluginRequestDTO.getFile().getBytes();
			}
	        // Name and description are always replaced as "en" strings, and the owner becomes the
	        // current user on both create and update.
	        externalPlugin.setName(new LocalizedString("en", externalPluginRequestDTO.getName()));
			externalPlugin.setDescription(new LocalizedString("en", externalPluginRequestDTO.getDescription()));
			externalPlugin.setOwner(SecurityUtils.loggedInUser()); 
			if ( bs !=null) {
				externalPlugin.setAttachmentName(fileName);
				externalPlugin.setAttachment(bs);
				// The type is the file extension, for example "report.jar" gives "jar", and a name
				// with no dot gives an empty string.
				externalPlugin.setAttachmentType(FilenameUtils.getExtension(fileName));
			}
			// PROGRAMS is replaced by the request's value on every save, even when that value is
			// null.
			externalPlugin.setProperty("PROGRAMS",externalPluginRequestDTO.getPrograms());
			// The audit context is built before the save: update passes the old copy with UPDATE,
			// and create passes null with INSERT.
			if(externalPluginRequestDTO.getId()>0L)
			{
				  // update plugin
				  eventContext =  new ExternalPluginAuditTranslator(externalPlugin, oldExternalPlugin, AuditActionType.EXTERNAL_PLUGIN,"External Plugin Updated", AuditChangeType.UPDATE).getContext();
			}else{
				// create plugin
				eventContext = new ExternalPluginAuditTranslator(externalPlugin, null, AuditActionType.EXTERNAL_PLUGIN, "External Plugin created", AuditChangeType.INSERT).getContext();
			}
			externalPluginRepository.save(externalPlugin);
			LOGGER.debug("Plugin image file name is [{}]", externalPluginRequestDTO.getFile()!=null?externalPluginRequestDTO.getFile().getOriginalFilename():"");
			// The id is read back from the entity after save, so a newly created plugin reports
			// its assigned id.
			id = externalPlugin.getId();
			LOGGER.info("Plugin save request completed and returned id is [{}]", id);
			// The audit event is registered only once save has returned, so a failure earlier in
			// the method records no event.
			AuditEventBuilder builder = new AuditEventBuilder(eventContext);
			auditEventRegister.register(builder);
			
		} catch (IOException e) {
			LOGGER.error("Plugin file not found in the request for Plugin name [{}]", externalPluginRequestDTO.getName());
			throw new ExternalPluginException("Plugin image does not exist", e);
		} finally {
			IOUtils.closeQuietly(bais);
		}
		return id;
	}
	
	/**
	 * Updates the plugin with the request id, with no audit event; it returns true when it
	 * completes and throws when the file cannot be read.
	 */
	@Override
	@Transactional
	public boolean updateExternalPlugin(BaseExternalPluginRequestDTO externalPluginRequestDTO) throws ExternalPluginException{
		boolean bupdated=true;
		LOGGER.info("Creating new plugin by user [{}]", SecurityUtils.loggedInUser());
		Long id = externalPluginRequestDTO.getId();
		// The id must name an existing plugin; getOne is lazy, so a missing row fails at the first
		// setter.
		ExternalPlugin externalPlugin = externalPluginRepository.getOne(id);
		externalPlugin.setName(new LocalizedString("en", externalPluginRequestDTO.getName()));
		externalPlugin.setDescription(new LocalizedString("en", externalPluginRequestDTO.getDescription()));
		externalPlugin.setOwner(SecurityUtils.loggedInUser()); 
		// With no file, the attachment name, bytes and type are kept as stored.
		if (externalPluginRequestDTO.getFile() != null ) {
			ByteArrayInputStream bais = null;
			try {	
				    LOGGER.debug("Save plugin file content type is [{}]", externalPluginRequestDTO.getFile().getContentType());
					byte[] bs = null;
					String fileName = null;
					if (externalPluginRequestDTO.getFile() != null) {
							fileName = externalPluginRequestDTO.getFile().getOriginalFilename();
							bs = externalPluginRequestDTO.getFile().getBytes();
					}
			
					// Attachment name, bytes and type are replaced together, so they stay
					// consistent with each other.
					externalPlugin.setAttachmentName(fileName);
					externalPlugin.setAttachment(bs);
					externalPlugin.setAttachmentType(FilenameUtils.getExtension(fileName));

					LOGGER.debug("Plugin image file name is [{}]", externalPluginRequestDTO.getFile().getOriginalFilename());
					id = externalPlugin.getId();
					LOGGER.info("Plugin save request completed and returned id is [{}]", id);
				} catch (IOException e) {
					LOGGER.error("Plugin file not found in the request for Plugin name [{}]", externalPluginRequestDTO.getName());
					bupdated=false;
					throw new ExternalPluginException("Plugin image does not exist", e);
				} finally {
				IOUtils.closeQuietly(bais);
			}
		}		
		// Save runs whether or not a file was sent, so name, description and owner changes are
		// always written.
		externalPluginRepository.save(externalPlugin);
		return bupdated;
	}

	
	
	/**
	 * Builds the DTO from the entity's default-locale name and description and its attachment
	 * metadata, without the attachment bytes.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public BaseExternalPluginRequestDTO convertPluginToCustomObject(ExternalPlugin plugin) {
		BaseExternalPluginRequestDTO externalPluginDTO = new BaseExternalPluginRequestDTO();
		externalPluginDTO.setId(plugin.getId());
		externalPluginDTO.setName(plugin.getDefaultLocaleName());
		externalPluginDTO.setDescription(plugin.getDefaultLocaleDescription());
		externalPluginDTO.setFileName(plugin.getAttachmentName());
		externalPluginDTO.setFileType(plugin.getAttachmentType());
		// PROGRAMS is copied only when present, and the raw List cast is why unchecked warnings
		// are suppressed.
		if(plugin.getProperty("PROGRAMS")!=null)
    		externalPluginDTO.setPrograms((List) plugin.getProperty("PROGRAMS"));
    	return externalPluginDTO;
	}
	
	
    /**
     * Starts from the stored plugin when the id is positive, otherwise from a new one, then
     * overwrites name, description, attachment name, type and PROGRAMS; bytes and owner are
     * untouched and nothing is saved.
     */
    public ExternalPlugin convertCustomObjectToExternalPlugin(BaseExternalPluginRequestDTO externalPluginDTO) {
    	ExternalPlugin plugin = null;
    	if(externalPluginDTO.getId()!=null && externalPluginDTO.getId()>0)
    	{
    		 plugin =  externalPluginRepository.getOne(externalPluginDTO.getId());
    	}
    	// A null or non-positive id reaches this branch and gets a fresh entity.
    	if(plugin == null)	
    	{
    		plugin = new ExternalPlugin();
    	}
    		plugin.setDefaultLocaleName(externalPluginDTO.getName());
    		plugin.setDefaultLocaleDescription(externalPluginDTO.getDescription());
    		plugin.setAttachmentName(externalPluginDTO.getFileName());
    		plugin.setAttachmentType(externalPluginDTO.getFileType());
    		plugin.setProperty("PROGRAMS",externalPluginDTO.getPrograms());
           return plugin;
    }

	
}
