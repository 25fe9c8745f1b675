/*
 * Lists the installed add-ons for an Ext Direct store and serves one add-on's installer as a file
 * download. Both paths read the most recently installed OrbitVersion record and build AddonDTO
 * objects for the keys GLSENSE and XLEDGE from that record's name and version fields. The download
 * first checks the EXCELEDGE_SETTINGS permission, then looks up the requested add-on by key, then
 * copies a META-INF resource named after the add-on into the response.
 */
package com.mivirel.reporting.web.controllers.addons;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.common.OrbitVersion;
import com.mivirel.reporting.repositories.OrbitVersionRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.AbstractController;
import com.mivirel.reporting.web.exception.UnauthorisedFileDownloadException;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("AddonController")
public class AddonController extends AbstractController {

	private static final Logger logger = LoggerFactory.getLogger(AddonController.class);

	@Autowired private ResourceLoader resourceLoader;
	@Autowired private OrbitVersionRepository orbitVersionRepository;

	/**
	 * Returns exactly two entries in a fixed order, GLSENSE then XLEDGE, and their names and
	 * versions are read fresh on every call.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<AddonDTO> getAllAddons() {
		List<AddonDTO> addons = new ArrayList<>();

		// The Spring Data derived query picks the row with the latest dateInstalled.
		OrbitVersion currentVersion =  orbitVersionRepository.findFirstByOrderByDateInstalledDesc();

		addons.add(new AddonDTO("GLSENSE", currentVersion.getGlSenseName(), currentVersion.getGlSenseVersion()));
		logger.debug("Addon added {}", "GLSENSE");
		addons.add(new AddonDTO("XLEDGE", currentVersion.getXlEdgeName(), currentVersion.getXlEdgeVersion()));
		logger.debug("Addon added {}", "XLEDGE");

		return new ExtDirectStoreResult<>(addons);
	}

	/**
	 * The permission check comes before the key lookup, so a caller without EXCELEDGE_SETTINGS
	 * gets UnauthorisedFileDownloadException even for a valid key.
	 */
	@PostMapping(value = { "/web/secure/addon-download" }, produces = {MediaType.APPLICATION_OCTET_STREAM_VALUE, MediaType.TEXT_PLAIN_VALUE})
	public void downloadExcelEdgeManifest(@RequestParam(value = "addonKey") String addonKey, HttpServletRequest request, HttpServletResponse response) throws UnauthorisedFileDownloadException {
		if (!SecurityUtils.getUserPermissions().get("EXCELEDGE_SETTINGS")) {
			throw new UnauthorisedFileDownloadException("UnauthorisedFileDownloadException");
		}
		logger.debug("Addon key => {}", addonKey);
		AddonDTO addon = getAddon(addonKey);
		if (addon != null) {
			logger.debug("Found addon {}", addon.getName());
			// For example, name "XlEdge" and version "2.1" give the download name "XlEdge_2.1.msi"
			// but the resource "META-INF/XlEdge.msi". Only the name offered to the browser carries
			// the version.
			String downloadFileName = addon.getName() + "_" + addon.getVersion() + ".msi";
			String fileName = addon.getName() + ".msi";
			// The resource path is set here, just before getResource opens the stream in the try
			// block below.
			resourceLoader.setFilePath("META-INF/"+ fileName);
			// try-with-resources closes both the resource stream and the response stream, on
			// success and on failure.
			try (InputStream input = resourceLoader.getResource(); OutputStream output = response.getOutputStream()) {
				response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
				response.setHeader("Content-Disposition", "attachment;filename="+ downloadFileName );
				byte[] buffer = new byte[10240];
				// Copies in 10240-byte chunks until read returns -1 at end of stream. With a
				// non-empty buffer, read never returns 0, so "> 0" ends only at end of stream.
				for (int length = 0; (length = input.read(buffer)) > 0;) {
					output.write(buffer, 0, length);
				}
			} catch (FileNotFoundException e) {
				logger.error(fileName + " FileNotFoundException ", e);
				response.setContentType(MediaType.TEXT_PLAIN_VALUE);
				response.setHeader("Content-Disposition", "attachment;filename=fileNotFound");
			} catch (IOException e) {
				logger.error(fileName + " IOException ", e);
				response.setContentType(MediaType.TEXT_PLAIN_VALUE);
				response.setHeader("Content-Disposition", "attachment;filename=fileCannotBeRead");
			}
		} else {
			logger.debug("Invalid Addon key => {}", addonKey);
			throw new UnauthorisedFileDownloadException("Invalid addon key...");
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "glsense" or any other key yields null, which the
	 * caller turns into UnauthorisedFileDownloadException.
	 */
	private AddonDTO getAddon(String addonKey) {
		OrbitVersion currentVersion = orbitVersionRepository.findFirstByOrderByDateInstalledDesc();

		AddonDTO addon = null;
		switch (addonKey) {
		case "GLSENSE":
			addon = new AddonDTO("GLSENSE", currentVersion.getGlSenseName(), currentVersion.getGlSenseVersion());
			break;
		case "XLEDGE":
			addon = new AddonDTO("XLEDGE", currentVersion.getXlEdgeName(), currentVersion.getXlEdgeVersion());
			break;
		}

		return addon;
	}
}
