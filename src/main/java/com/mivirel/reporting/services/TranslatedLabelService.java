/*
 * Stores and serves screen label translations keyed by locale code, screen name and label key.
 * Labels reach the repository in three ways: a caller's list merged into one locale, with an audit
 * event per entry; rows from a bundled spreadsheet that only fill gaps; and a full reset from that
 * spreadsheet. Reads overlay a requested locale onto the "en" labels, so the result always follows
 * the "en" entries. A second spreadsheet seeds locale configuration rows, and both loaders set the
 * shared resource loader's file path before reading from it.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.LocaleConfig;
import com.mivirel.reporting.domain.TranslatedLabel;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.TranslatedLabelAuditTranslator;
import com.mivirel.reporting.repositories.LocaleConfigRepository;
import com.mivirel.reporting.repositories.TranslatedLabelRepository;
import com.mivirel.reporting.web.dto.TranslatedLabelDTO;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service Implementation for managing translated labels.
 */
@Service
public class TranslatedLabelService {

	private final Logger log = LoggerFactory.getLogger(TranslatedLabelService.class);

	/**
	 * Comma-separated locale codes that the spreadsheet imports accept. Parts are not trimmed, so
	 * "en, fr" yields " fr", which matches no locale code.
	 */
	@Value("${orbit.userlocales:en}")
	private String userlocales;

	@Autowired
	private TranslatedLabelRepository translatedLabelRepository;
	
	@Autowired
	private ResourceLoader resourceLoader;
	
	@Autowired
	private LocaleConfigRepository localeConfigRepository;

	@Autowired
	protected EventRegister<AuditEvent> auditEventRegister;

	/**
	 * Method to Carry out data management activities for labels.
	 * 
	 * @param labelList
	 * @param localeCode
	 * @return String
	 */
	public String saveLabelsForLocale(List<TranslatedLabel> labelList, String localeCode) {

		// Every branch below sets "success", so "failed" comes back only for an empty list.
		String status = "failed";
		TranslatedLabel translatedLabelList = null;
		EventContext context = null;
		String labelKey = null;
		for (Iterator<TranslatedLabel> iterator = labelList.iterator(); iterator.hasNext();) {
			TranslatedLabel labelData = iterator.next();
			TranslatedLabel existingLabel = translatedLabelRepository.findByLocaleCodeAndScreenNameAndLabelKey(localeCode,
					labelData.getScreenName(), labelData.getLabelKey());
			// Reset for each entry so that an audit context or key from the previous entry is
			// never reused.
			context = null;
			labelKey = null;
			// A new row is written only when nothing is stored for this locale, screen and key and
			// the value is non-blank. The else branch handles a stored label with any value, and
			// also a missing label with a blank value.
			if (existingLabel == null && StringUtils.isNotBlank(labelData.getLabelValue())) {
				TranslatedLabel newLabel = new TranslatedLabel();
				newLabel.setLocaleCode(localeCode);
				newLabel.setScreenName(labelData.getScreenName());
				newLabel.setLabelValue(labelData.getLabelValue());
				newLabel.setLabelKey(labelData.getLabelKey());
				translatedLabelList = translatedLabelRepository.save(newLabel);
				translatedLabelList.setDefaultLabel(labelData.getDefaultLabel());
				log.debug("label {} created successfully: ", translatedLabelList);
				status = "success";
				context = new TranslatedLabelAuditTranslator(AuditActionType.LABELS,
						"Label created for key " + newLabel.getLabelKey(), AuditChangeType.INSERT, null, newLabel).getContext();
			} else {
				if (existingLabel != null) {
					labelKey = existingLabel.getLabelKey();
				}
				// A blank value means delete. The audit context is built before the repository
				// delete. If nothing is stored, no delete happens, yet a DELETE event with a null
				// key and no before-state is still registered and the status becomes "success".
				if (StringUtils.isBlank(labelData.getLabelValue())) {
					context = new TranslatedLabelAuditTranslator(AuditActionType.LABELS, "Label deleted for key " + labelKey,
							AuditChangeType.DELETE, existingLabel, null).getContext();
					if (existingLabel != null) {
						translatedLabelRepository.delete(existingLabel);
					}
					log.debug("label deleted successfully ");
					status = "success";
				} else {
					// Reached only with a stored label, since the first condition failed on a
					// non-blank value. The context is built before the stored value is
					// overwritten.
					context = new TranslatedLabelAuditTranslator(AuditActionType.LABELS, "Label updated for key " + labelKey,
							AuditChangeType.UPDATE, existingLabel, labelData).getContext();
					existingLabel.setLabelValue(labelData.getLabelValue());
					translatedLabelList = translatedLabelRepository.save(existingLabel);
					translatedLabelList.setDefaultLabel(labelData.getDefaultLabel());
					log.debug("label {} updated successfully: ", translatedLabelList);
					status = "success";
				}
			}
			// One audit event is registered per input entry, in list order, after that entry's
			// repository work.
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
		}

		return status;
	}

	/**
	 * Method to Load labels from excel.
	 * 
	 * @return String
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public String saveLabelsForLocale() throws IOException {

		List<String> locales = Arrays.asList(userlocales.split(","));
		List<TranslatedLabel> existingLabels = translatedLabelRepository.findAll();
		String status = "failed";
		// Keeps spreadsheet rows whose locale is configured and for which no stored label has the
		// same key, locale and screen. Each row is compared against every stored label. For
		// example, a stored fr/home/title causes the spreadsheet's fr/home/title row to be
		// dropped. Stored values are therefore never overwritten here.
		List<TranslatedLabel> lables = loadTransExcelData().stream()
				.filter(label -> existingLabels.stream()
						.filter(elabel -> elabel.getLabelKey().equals(label.getLabelKey())
								&& elabel.getLocaleCode().equals(label.getLocaleCode())
								&& elabel.getScreenName().equals(label.getScreenName()))
						.count() < 1 && locales.contains(label.getLocaleCode()))
				.collect(Collectors.toList());

		translatedLabelRepository.saveAll(lables);
		log.debug("labels created successfully");
		// Reported whenever saveAll returns, even if no rows were new.
		status = "success";

		return status;
	}

	public String resetAllLabels() throws IOException {

		List<String> locales = Arrays.asList(userlocales.split(","));
		// The spreadsheet is read before deleteAll, so a read failure throws before any stored
		// label is removed.
		List<TranslatedLabel> labelList = loadTransExcelData();
		String status = "failed";
		TranslatedLabel translatedLabelList = null;

		translatedLabelRepository.deleteAll();

		for (Iterator<TranslatedLabel> iterator = labelList.iterator(); iterator.hasNext();) {
			TranslatedLabel labelData = iterator.next();
			// Rows for unconfigured locales are skipped. If none match, the table ends up empty
			// and "failed" is returned.
			if (locales.contains(labelData.getLocaleCode())) {
				TranslatedLabel newLabel = new TranslatedLabel();
				newLabel.setLocaleCode(labelData.getLocaleCode());
				newLabel.setScreenName(labelData.getScreenName());
				newLabel.setLabelValue(labelData.getLabelValue());
				newLabel.setLabelKey(labelData.getLabelKey());
				// Unlike the list merge, defaultLabel is set before the save.
				newLabel.setDefaultLabel(labelData.getDefaultLabel());
				translatedLabelList = translatedLabelRepository.save(newLabel);

				log.debug("label {} created successfully: ", translatedLabelList);
				status = "success";
			}
		}
		return status;
	}

	/**
	 * Method to Get list of translated labels using locale.
	 * 
	 * @param localeCode
	 * @return List of labels
	 */
	public List<TranslatedLabel> getTranslatedLabels(String localeCode) {
		String defaultLocale = "en";
		List<TranslatedLabel> defaultLocaleLabelList = translatedLabelRepository
				.findAllByLocaleCodeOrderByLabelKeyAsc(defaultLocale);

		// For "en", the stored English labels are returned unchanged.
		if (!defaultLocale.equals(localeCode)) {

			List<TranslatedLabel> otherLocaleLabelList = translatedLabelRepository
					.findAllByLocaleCodeOrderByLabelKeyAsc(localeCode);

			// Clearing English values first means a key with no translation in the requested
			// locale comes back with a null value instead of English text.
			for (Iterator<TranslatedLabel> iterator = defaultLocaleLabelList.iterator(); iterator.hasNext();) {
				TranslatedLabel englishLabel = iterator.next();
				englishLabel.setLabelValue(null);
			}

			// Matching uses screen name plus label key. If duplicates exist, the last match wins.
			// Labels of the other locale with no "en" counterpart are dropped, and the returned
			// entries keep their "en" locale code and ids.
			for (Iterator<TranslatedLabel> iterator = otherLocaleLabelList.iterator(); iterator.hasNext();) {
				TranslatedLabel otherLocaleLabel = iterator.next();
				for (Iterator<TranslatedLabel> defaultItrator = defaultLocaleLabelList.iterator(); defaultItrator
						.hasNext();) {
					TranslatedLabel defaultLocaleLabel = defaultItrator.next();
					if (defaultLocaleLabel.getScreenName().equals(otherLocaleLabel.getScreenName())
							&& defaultLocaleLabel.getLabelKey().equals(otherLocaleLabel.getLabelKey())) {
						defaultLocaleLabel.setLabelValue(otherLocaleLabel.getLabelValue());
					}

				}
			}

		}

		return defaultLocaleLabelList;
	}

	/**
	 * Method to convert translated labels into DTOs.
	 * 
	 * @param labels
	 * @return List of label DTOs
	 */
	private List<TranslatedLabelDTO> buildLabels(List<TranslatedLabel> labels) {

		// Each label is copied field by field into a new DTO, so later changes to a DTO's value
		// leave the source entity untouched.
		List<TranslatedLabelDTO> list = labels.stream().map(label -> {
			TranslatedLabelDTO dto = new TranslatedLabelDTO();
			dto.setDefaultLabel(label.getDefaultLabel());
			dto.setId(label.getId());
			dto.setLabelKey(label.getLabelKey());
			dto.setLabelValue(label.getLabelValue());
			dto.setLocaleCode(label.getLocaleCode());
			dto.setScreenName(label.getScreenName());
			return dto;
		}).collect(Collectors.toList());
		return list;
	}
	
	/**
	 * Method to find translated labels by locale.
	 * 
	 * @param localeCode
	 * @return List of label DTOs
	 */
	@Transactional(readOnly = true)
	public List<TranslatedLabelDTO> findTranslatedLabels(String localeCode) {
		log.debug("Finding translated labels for locale code = {}", localeCode);
		String defaultLocale = "en";
		List<TranslatedLabel> defaultLocaleLabelList = translatedLabelRepository
				.findAllByLocaleCodeOrderByLabelKeyAsc(defaultLocale);
		// Converting to DTOs before clearing and overlaying means the entities read in this
		// read-only transaction are never modified.
		List<TranslatedLabelDTO> defaultLocaleList = buildLabels(defaultLocaleLabelList);
		log.info("Found default locale code labels size = {} ", CollectionUtils.isNotEmpty(defaultLocaleList) ? defaultLocaleList.size() : 0);

		if (!defaultLocale.equals(localeCode)) {

			List<TranslatedLabel> otherLocaleLabelList = translatedLabelRepository
					.findAllByLocaleCodeOrderByLabelKeyAsc(localeCode);
			List<TranslatedLabelDTO> otherLocaleList = buildLabels(otherLocaleLabelList);
			log.info("Found locale code = {} labels size = {} ", localeCode, CollectionUtils.isNotEmpty(otherLocaleList) ? otherLocaleList.size() : 0);

			for (Iterator<TranslatedLabelDTO> iterator = defaultLocaleList.iterator(); iterator.hasNext();) {
				TranslatedLabelDTO englishLabel = iterator.next();
				// Cleared for the same reason as in getTranslatedLabels: untranslated keys
				// return a null value.
				englishLabel.setLabelValue(null);
			}

			for (Iterator<TranslatedLabelDTO> iterator = otherLocaleList.iterator(); iterator.hasNext();) {
				TranslatedLabelDTO otherLocaleLabel = iterator.next();
				for (Iterator<TranslatedLabelDTO> defaultItrator = defaultLocaleList.iterator(); defaultItrator
						.hasNext();) {
					TranslatedLabelDTO defaultLocaleLabel = defaultItrator.next();
					if (defaultLocaleLabel.getScreenName().equals(otherLocaleLabel.getScreenName())
							&& defaultLocaleLabel.getLabelKey().equals(otherLocaleLabel.getLabelKey())) {
						defaultLocaleLabel.setLabelValue(otherLocaleLabel.getLabelValue());
					}

				}
			}
		}

		// The size is always the number of "en" labels, whatever the requested locale.
		log.info("Returning locale code labels size = {} ", CollectionUtils.isNotEmpty(defaultLocaleList) ? defaultLocaleList.size() : 0);
		return defaultLocaleList;
	}

	@SuppressWarnings("deprecation")
	public List<TranslatedLabel> loadTransExcelData() throws IOException {

		Workbook workbook = null;
		InputStream inputStream = null;
		log.debug("Started loadTransExcelData method");
		List<TranslatedLabel> translabel = new ArrayList<>();
		try {
			// The path must be set before getResource, because the loader is shared with
			// populateLocalConfig.
			resourceLoader.setFilePath("META-INF/Locales.xlsx");
			inputStream = resourceLoader.getResource();
			workbook = new XSSFWorkbook(inputStream);
			// Only the first sheet is read. Row 0 holds column titles, and from column 2 on each
			// title is taken as a locale code. For a header [key, screen, en, fr] and a row
			// [title, home, Home, Accueil], two labels result: en "Home" and fr "Accueil".
			Sheet firstSheet = workbook.getSheetAt(0);
			Iterator<Row> iterator = firstSheet.iterator();
			Object value = null;
			List<String> headerRow = new ArrayList<>();
			while (iterator.hasNext()) {
				Row nextRow = iterator.next();
				boolean header = true;
				// process header row
				if (nextRow.getRowNum() > 0)
					header = false;
				// The cell iterator skips cells that do not exist, so a row missing column 0 or 1
				// leaves labelKey or screenName null and produces no labels.
				Iterator<Cell> cellIterator = nextRow.cellIterator();
				String labelKey = null;
				String screenName = null;

				while (cellIterator.hasNext()) {
					// Reset per cell, so blank, formula or error cells read as null rather than
					// the previous cell's value.
					value = null;
					Cell cell = cellIterator.next();

					switch (cell.getCellType()) {
					case STRING:
						value = cell.getStringCellValue();
						break;
					case BOOLEAN:
						value = cell.getBooleanCellValue();
						break;
					case NUMERIC:
						value = cell.getNumericCellValue();
						break;
					default:
						break;
					}
					if (header) {
						// Header cells must be text, or the cast throws. The header also needs a
						// cell in every column up to the last used one, because the list index is
						// used as the column index below.
						headerRow.add((String) value);
						continue;
					}
					// Key and screen cells must be text, or the cast throws ClassCastException.
					if (cell.getColumnIndex() == 0) {
						labelKey = (String) value;
					} else if (cell.getColumnIndex() == 1) {
						screenName = (String) value;
					} else if (labelKey != null && screenName != null && value != null) {
						TranslatedLabel translatedLabel = new TranslatedLabel();
						// A numeric cell becomes its double text, so 5 is stored as "5.0". A
						// boolean becomes "true" or "false".
						translatedLabel.setLabelValue(value.toString());
						translatedLabel.setLabelKey(labelKey);
						translatedLabel.setScreenName(screenName);
						translatedLabel.setLocaleCode(headerRow.get(cell.getColumnIndex()));
						// Every imported label records "en" as its default label, whatever its own
						// locale.
						translatedLabel.setDefaultLabel("en");
						translabel.add(translatedLabel);
					}
				}
			}
			log.debug("Total {} translatedlables returned: ", translabel.size());
			log.debug("finished loadTransExcelData method");
		} finally {
			// Runs on success and on failure, and either reference may still be null if opening
			// the resource or workbook failed.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(workbook);
		}
		return translabel;
	}
	
	@SuppressWarnings("deprecation")
	public void populateLocalConfig() throws IOException {

		Workbook workbook = null;
		InputStream inputStream = null;
		try {
			log.debug("Started populateLocalConfig method");
			// Setting the path on the shared loader means a later getResource call without a new
			// path reads this file.
			resourceLoader.setFilePath("META-INF/language_codes.xlsx");
			inputStream = resourceLoader.getResource();
			workbook = new XSSFWorkbook(inputStream);
			Sheet firstSheet = workbook.getSheetAt(0);
			Iterator<Row> iterator = firstSheet.iterator();
			List<LocaleConfig> localeConfigList = new ArrayList<>();
			Object value = null;
			while (iterator.hasNext()) {

				Row nextRow = iterator.next();
				// Row 0 is a header and is skipped. Columns 0 to 2 give code, name and native
				// name, must be text, and any further columns are ignored.
				if (nextRow.getRowNum() == 0) {
					continue;
				}
				LocaleConfig localeconfig = new LocaleConfig();
				Iterator<Cell> cellIterator = nextRow.cellIterator();

				while (cellIterator.hasNext()) {
					value = null;
					Cell cell = cellIterator.next();
					switch (cell.getCellType()) {
					case STRING:
						value = cell.getStringCellValue();
						break;
					case BOOLEAN:
						value = cell.getBooleanCellValue();
						break;
					case NUMERIC:
						value = cell.getNumericCellValue();
						break;
					default:
						break;
					}
					if (cell.getColumnIndex() == 0) {
						localeconfig.setLocaleCode((String) value);
					} else if (cell.getColumnIndex() == 1) {
						localeconfig.setLocaleName((String) value);
					} else if (cell.getColumnIndex() == 2) {
						localeconfig.setNativeName((String) value);
					}
				}
				// A config is added for every data row, even if its cells are all empty. Nothing
				// is checked against stored configs before the single saveAll.
				localeConfigList.add(localeconfig);
			}
			localeConfigRepository.saveAll(localeConfigList);
			log.debug("Total {} localeconfigs returned: ", localeConfigList.size());
			log.debug("finished populateLocalConfig method");
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(workbook);
		}
	}	
}
