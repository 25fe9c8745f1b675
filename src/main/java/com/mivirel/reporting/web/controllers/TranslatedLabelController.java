/*
 * Exposes label-translation settings to an Ext Direct client. Store reads return a locale's
 * translated labels, every screen name and every configured locale. The actions guarded by the
 * SETTINGS authority save an edited label list for one locale or rebuild the labels. Each method
 * only delegates to TranslatedLabelService or one of the two repositories, and the saving method
 * turns the service's string status into the response message.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectResponse;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.LocaleConfig;
import com.mivirel.reporting.domain.TranslatedLabel;
import com.mivirel.reporting.repositories.LocaleConfigRepository;
import com.mivirel.reporting.repositories.TranslatedLabelRepository;
import com.mivirel.reporting.services.TranslatedLabelService;
import com.mivirel.reporting.web.dto.TranslatedLabelDTO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("TranslatedLabelController")
public class TranslatedLabelController extends AbstractController {

	@Autowired
	TranslatedLabelRepository translatedLabelRepository;

	@Autowired
	LocaleConfigRepository localeConfigRepository;

	@Autowired
	TranslatedLabelService translatedLabelService;

	TranslatedLabel translatedLabel;

	LocaleConfig localeConfig;

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS)")
    public ExtDirectStoreResult<TranslatedLabelDTO> getTranslatedLabels(@RequestParam(value = "localeCode", required = true) String localeCode) {
    	// Falls back to English ("en") when the locale code is null, so the service never receives
    	// a null code to query.
    	if (localeCode == null) {
    		localeCode = "en";
    	}

        List<TranslatedLabelDTO> result = translatedLabelService.findTranslatedLabels(localeCode);
    	return new ExtDirectStoreResult<TranslatedLabelDTO>(result);
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<String> getAllScreenNames() {
    	List<String> allScreens =  translatedLabelRepository.getAllScreenNames();
    	return new ExtDirectStoreResult<String>(allScreens);
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<LocaleConfig> getAllLocales() {
    	List<LocaleConfig> localeConfigs =  localeConfigRepository.findAll();
    	return new ExtDirectStoreResult<LocaleConfig>(localeConfigs);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS)")
    public ExtDirectResponse saveLabelList(String localeCode, List<TranslatedLabel> labelList) {
		ExtDirectResponse  resp = new ExtDirectResponse();

		// Only the exact status "success" counts as success; any other value, including null, is
		// reported to the client as "failed".
		String status = translatedLabelService.saveLabelsForLocale(labelList, localeCode);
		if("success".equals(status)) {
			resp.setMessage("success");

		}else {
			resp.setMessage("failed");
		}

		return resp;
	}

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS)")
    public void resetLabels() throws IOException {

    	// The locale configuration is repopulated first and the no-argument save runs after it; an
    	// IOException from either call propagates to the Ext Direct caller.
    	translatedLabelService.populateLocalConfig();

    	translatedLabelService.saveLabelsForLocale();
    }

}
