package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.common.OrbitVersion;
import com.mivirel.reporting.patch.OrbitPatchService;
import com.mivirel.reporting.repositories.OrbitVersionRepository;
import com.mivirel.reporting.web.util.VersionUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SupportService {

    private final Logger logger = LoggerFactory.getLogger(SupportService.class);

    @Autowired
    private OrbitVersionRepository versionRepository;

    @Autowired
    OrbitPatchService orbitPatchService;

    @Autowired
    private TranslatedLabelService  translatedLabelService;

    @Autowired
    private VersionUtil versionUtil;

    /**
     * The local config is loaded before the labels are reset in the database. An IOException is
     * logged and rethrown as an UncheckedIOException.
     */
    public void resetLabels() {
        try {
            logger.debug("Started populating labels...");
            translatedLabelService.populateLocalConfig(); //Populate Orbit Config locally
            translatedLabelService.resetAllLabels(); //Save in the database
        } catch (IOException e) {
            logger.error("Error resetting labels", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Populate new labels if it is the new version installation
     */
	public void populateLabels() {

    	//If saved version value and the incoming value is different, then populate labels
        //If version is same then no need to alter the labels file it means its just server restart
        Map<String,String> versionData = versionUtil.getProductVersion();

        // Without a Core build value, nothing is recorded or loaded.
        if (!versionData.containsKey("Core") || versionData.get("Core") == null){
        	return;
        }
            
        logger.debug("Started populating labels\n");

        OrbitVersion version = versionRepository.findOneByOrbitVersionAndOrbitBuild(versionData.get("version"), versionData.get("Core"));

        if(version == null){
            version = new OrbitVersion();
            version.setOrbitBuild(versionData.get("Core"));
            version.setOrbitVersion(versionData.get("version"));
            version.setDateInstalled(new Date());
            version.setGlSenseVersion(versionData.get("GLSENSE_VERSION"));
            version.setGlSenseName(versionData.get("GLSENSE_NAME"));
            version.setXlEdgeVersion(versionData.get("XLEDGE_VERSION"));
            version.setXlEdgeName(versionData.get("XLEDGE_NAME"));
            String extVersion = versionData.get("Extensions");
            // "not_identified" is stored when no Extensions value is present.
            version.setExtVersion(extVersion!=null ? extVersion : "not_identified");
            // The version row is saved only after the labels are loaded. If loading fails, the
            // error is logged and the version is not recorded, so the labels are retried on the
            // next start.
            try {
                translatedLabelService.populateLocalConfig();

                translatedLabelService.saveLabelsForLocale();

                versionRepository.save(version);

            } catch (Exception e) {
                logger.error("Error populating labels" + e);
            }
        }else{
            logger.debug("version already exists, not updating labels " + version);
        }

        logger.debug("finished orbitconfig");


    }
}
