package com.mivirel.reporting.yarg;

import com.haulmont.yarg.formatters.ReportFormatter;
import com.haulmont.yarg.formatters.factory.DefaultFormatterFactory;
import com.haulmont.yarg.formatters.factory.FormatterFactoryInput;
import com.haulmont.yarg.structure.BandData;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * YARG's formatter factory with Orbit's column options applied to the report data before it is
 * formatted. The options come as run parameters, so they sit in the root band's data: "CONFIGS"
 * (a map) holding "ND_INFO" (column COLn to the text shown for a null value) and "NPCH_INFO" (the
 * COLn columns whose non-printable characters are removed); "NPCH_INFO" may also be a run
 * parameter of its own.
 */
@Component
public class OrbitFormatterFactory extends DefaultFormatterFactory {

	public static final String CONFIGS = "CONFIGS";
	public static final String NULL_DISPLAY_INFO = "ND_INFO";
	public static final String NON_PRINTABLE_CHARACTERS_INFO = "NPCH_INFO";

	/**
	 * Control characters other than tab, line feed and carriage return; they are not allowed in
	 * the XML of office documents.
	 */
	private static final String NON_PRINTABLE = "[\\p{Cntrl}&&[^\\t\\n\\r]]";

	@Override
	public ReportFormatter createFormatter(FormatterFactoryInput factoryInput) {
		BandData rootBand = factoryInput.getRootBand();
		if (rootBand != null && rootBand.getData() != null) {
			Map<String, Object> rootData = rootBand.getData();
			Map<?, ?> configs = rootData.get(CONFIGS) instanceof Map ? (Map<?, ?>) rootData.get(CONFIGS) : Collections.emptyMap();
			Map<?, ?> nullDisplay = configs.get(NULL_DISPLAY_INFO) instanceof Map ? (Map<?, ?>) configs.get(NULL_DISPLAY_INFO)
					: Collections.emptyMap();
			Object npch = configs.containsKey(NON_PRINTABLE_CHARACTERS_INFO) ? configs.get(NON_PRINTABLE_CHARACTERS_INFO)
					: rootData.get(NON_PRINTABLE_CHARACTERS_INFO);
			Collection<?> nonPrintable = npch instanceof Collection ? (Collection<?>) npch : Collections.emptyList();
			if (!nullDisplay.isEmpty() || !nonPrintable.isEmpty()) {
				applyColumnOptions(rootBand, nullDisplay, nonPrintable);
			}
		}
		return super.createFormatter(factoryInput);
	}

	private void applyColumnOptions(BandData band, Map<?, ?> nullDisplay, Collection<?> nonPrintable) {
		for (BandData child : band.getChildrenList()) {
			Map<String, Object> data = child.getData();
			if (data != null) {
				for (Map.Entry<?, ?> entry : nullDisplay.entrySet()) {
					String column = String.valueOf(entry.getKey());
					if (data.containsKey(column) && data.get(column) == null) {
						data.put(column, entry.getValue());
					}
				}
				for (Object column : nonPrintable) {
					Object value = data.get(String.valueOf(column));
					if (value instanceof String) {
						data.put(String.valueOf(column), ((String) value).replaceAll(NON_PRINTABLE, ""));
					}
				}
			}
			applyColumnOptions(child, nullDisplay, nonPrintable);
		}
	}
}
