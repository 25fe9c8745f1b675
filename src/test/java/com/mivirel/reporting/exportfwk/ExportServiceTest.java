/*
 * Checks export round trips. TranslationMapper turns translated labels into ExportData rows for a
 * profile of three column codes, and a HeaderRow built from the same codes is attached.
 * ExportService writes that data to a CSV or Excel file, which the test reads back with OpenCSV, a
 * plain line split or Apache POI. The last test writes dashboard rows straight into a GrapeCity
 * worksheet through ExportExcel, starting from a given row index.
 */
package com.mivirel.reporting.exportfwk;

import static org.assertj.core.api.Assertions.assertThat;

import com.grapecity.documents.excel.IWorksheet;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.export.ExportExcel;
import com.mivirel.reporting.exportfwk.mappers.TranslationMapper;
import com.mivirel.reporting.exportfwk.model.ExportData;
import com.mivirel.reporting.exportfwk.model.ExportFormat;
import com.mivirel.reporting.exportfwk.model.ExportProfile;
import com.mivirel.reporting.exportfwk.model.HeaderColumn;
import com.mivirel.reporting.exportfwk.model.HeaderRow;
import com.mivirel.reporting.exportfwk.services.ExportService;
import com.mivirel.reporting.web.dto.TranslatedLabelDTO;

import com.opencsv.CSVReader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportServiceTest {

	/**
	 * Column codes in export order; they serve both as the profile's column list and as the
	 * expected first line of every file.
	 */
	private static final List<String> CODES = Arrays.asList(ExportConstant.TRANSLATION_ID, ExportConstant.TRANSLATION_LABEL_KEY,
			ExportConstant.TRANSLATION_LABEL_VALUE);

	private static TranslatedLabelDTO label(long id, String key, String value) {
		TranslatedLabelDTO dto = new TranslatedLabelDTO();
		dto.setId(id);
		dto.setLabelKey(key);
		dto.setLabelValue(value);
		return dto;
	}

	/**
	 * Sets a HeaderRow with one String column per code on the mapped data, so the written file
	 * starts with the codes.
	 */
	private static ExportData exportData() {
		ExportData data = new TranslationMapper().toRow(
				Arrays.asList(label(1, "save", "Save"), label(2, "cancel", "Cancel")), new ExportProfile(ExportFormat.CSV, CODES));
		List<HeaderColumn<?>> headers = new ArrayList<>();
		for (String code : CODES) {
			headers.add(new HeaderColumn<>(String.class, code));
		}
		data.setHeaderRow(new HeaderRow(headers));
		return data;
	}

	private static final List<List<String>> EXPECTED = Arrays.asList(CODES, Arrays.asList("1", "save", "Save"),
			Arrays.asList("2", "cancel", "Cancel"));

	@Test
	void csvLabelWithCommaAndAccentReadsBackAsOneCell(@TempDir Path dir) throws Exception {
		// The label holds a comma and a non-ASCII letter. The header row is borrowed from
		// exportData, so only the body differs from the other test.
		ExportData data = new TranslationMapper().toRow(Arrays.asList(label(1, "save", "Speichern, später")),
				new ExportProfile(ExportFormat.CSV, CODES));
		data.setHeaderRow(exportData().getHeaderRow());
		Path csv = dir.resolve("labels.csv");
		new ExportService().exportData(new ExportProfile(ExportFormat.CSV, CODES), data, csv);
		// Reading back as UTF-8 with CSVReader shows that the comma stayed inside one cell and the
		// accented letter survived the encoding.
		try (CSVReader reader = new CSVReader(Files.newBufferedReader(csv, StandardCharsets.UTF_8))) {
			assertThat(reader.readAll()).containsExactly(CODES.toArray(new String[0]),
					new String[] { "1", "save", "Speichern, später" });
		}
	}

	@Test
	void rowsExportedToCsvAndExcelReadBackWithTheSameCells(@TempDir Path dir) throws Exception {
		ExportService service = new ExportService();

		Path csv = dir.resolve("labels.csv");
		service.exportData(new ExportProfile(ExportFormat.CSV, CODES), exportData(), csv);
		List<List<String>> csvCells = new ArrayList<>();
		// A plain split is enough because no cell here contains a comma. The limit -1 keeps
		// trailing empty cells, so a missing last value would show up as an extra empty string
		// instead of vanishing.
		for (String line : Files.readAllLines(csv)) {
			csvCells.add(Arrays.asList(line.split(",", -1)));
		}
		assertThat(csvCells).isEqualTo(EXPECTED);

		Path xlsx = dir.resolve("labels.xlsx");
		service.exportData(new ExportProfile(ExportFormat.EXCEL, CODES), exportData(), xlsx);
		List<List<String>> excelCells = new ArrayList<>();
		// DataFormatter renders each cell as displayed text, so whatever cell type the id is
		// written as, it compares against the same strings as the CSV cells.
		DataFormatter formatter = new DataFormatter();
		try (InputStream in = Files.newInputStream(xlsx); Workbook workbook = WorkbookFactory.create(in)) {
			// Only the first sheet is read, and its rows are visited in order.
			for (Row row : workbook.getSheetAt(0)) {
				List<String> cells = new ArrayList<>();
				row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
				excelCells.add(cells);
			}
		}
		assertThat(excelCells).isEqualTo(EXPECTED);
	}

	@Test
	void dashboardRowsAreWrittenToTheSheetFromTheGivenRow() {
		ClientQueryModel model = new ClientQueryModel();
		for (String name : new String[] { "Region", "Amount" }) {
			ClientSelection selection = new ClientSelection();
			selection.setName(name);
			model.getSelections().add(selection);
		}
		// Dashboard export works on a GrapeCity workbook rather than a POI one, with its first
		// worksheet as the target.
		com.grapecity.documents.excel.Workbook workbook = new com.grapecity.documents.excel.Workbook();
		IWorksheet sheet = workbook.getWorksheets().get(0);
		// COL0 and COL1 map by position to the first and second selection, so North and South go
		// under Region and the numbers go under Amount.
		List<Map<String, Object>> rows = Arrays.asList(Map.of("COL0", "North", "COL1", 1500.5),
				Map.of("COL0", "South", "COL1", 900.0));

		// Start row 3 is zero-based: the header lands on sheet row 4, hence range A4:B6 for one
		// header row plus two data rows.
		assertThat(new ExportExcel().processDashboardExcel(workbook, sheet, rows, model, 3)).isEqualTo(3);
		assertThat(sheet.getRange("A4:B6").getValue())
				.isEqualTo(new Object[][] { { "Region", "Amount" }, { "North", 1500.5 }, { "South", 900.0 } });
	}
}
