/*
 * Static helpers for a reporting metadata layer. They build and de-duplicate identifiers for
 * logical tables, columns and categories, relabel names, decode permission bit sums, zip and unzip
 * files, turn UI search tokens into owner ids and date ranges, and substitute [param:name]
 * placeholders in SQL. Id proposals chain toId, NVL and a prefix getter, then pass the result
 * through a case-insensitive suffixing loop over existing objects. Permission lookups read a map
 * that the static block fills once at class load. zipDirectory shares a static file list with
 * populateFilesList, so it is synchronized and resets that list before each walk.
 */
package com.mivirel.reporting.services.util;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectInterface;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.security.SecurityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
	
	private static final Logger logger = LoggerFactory.getLogger(Util.class);

	/**
	 * Throwing here makes the class impossible to instantiate, even through reflection.
	 */
	private Util() {
		throw new IllegalStateException("Utility class!");
	}

	/**
	 * Platform line separator, read once from the system property when the class loads.
	 */
	public static final String CR = System.getProperty("line.separator");

	/**
	 * Nine distinct powers of two, so any sum of a subset of them identifies that subset uniquely;
	 * the valid sums are 0 to 511.
	 */
	private static final int[] acls = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256 };

	/**
	 * Returns the shared static array itself.
	 */
	public static int[] getAcls() {
		return acls;
	}

	/**
	 * Maps each possible sum to the permission values that make it up, for example 5 to [1, 4]; it
	 * is filled once by the static block below.
	 */
	private static final Map<Integer, Integer[]> aclMap = new HashMap<>();

	static {
		List<Integer> input = new ArrayList<>();
		for (int i = 0; i < acls.length; i++) {
			input.add(new Integer(acls[i]));
		}

		// With 9 values there are 2^9 = 512 masks, one for each subset, including the empty subset
		// at mask 0.
		int allMasks = 1 << input.size();
		List<List<Integer>> output = new ArrayList<>();
		for (int i = 0; i < allMasks; i++) {
			List<Integer> sub = new ArrayList<Integer>();
			for (int j = 0; j < input.size(); j++) {
				// Bit j of the mask selects acls[j], so mask 5 (binary 101) selects 1 and 4.
				if ((i & (1 << j)) > 0) { // test bit j
					sub.add(input.get(j));
				}
			}
			output.add(sub);
		}

		for (List<Integer> list : output) {
			int aclSum = 0;
			Integer[] aclItems = list.toArray(new Integer[list.size()]);
			for (Integer integer : aclItems) {
				aclSum += integer;
			}
			// Distinct powers of two never share a sum, so no put overwrites another subset; sum 0
			// maps to an empty array.
			aclMap.put(aclSum, aclItems);
		}
	}

	/**
	 * These prefixes start generated ids; in this class only the business table (bt_), logical
	 * column (lc_) and category (c_) prefixes are used.
	 */
	public static String getSqlDataSourcePrefix() {
		return "sd_";
	}

	public static String getPhysicalModelIdPrefix() {
		return "pm_";
	}

	public static String getCategoryIdPrefix() {
		return "c_";
	}

	public static String getLogicalColumnIdPrefix() {
		return "lc_";
	}

	public static String getLogicalModelIdPrefix() {
		return "lm_";
	}

	public static String getPhysicalTableIdPrefix() {
		return "pt_";
	}

	public static String getPhysicalColumnIdPrefix() {
		return "pc_";
	}

	public static String getBusinessTableIdPrefix() {
		return "bt_";
	}

	public static final String beautifyName(String name) {
		// Removes quote characters, turns underscores into spaces and capitalizes each word, so
		// order_date becomes Order Date.
		return WordUtils.capitalize(name.replaceAll("[\"`']", "").replace("_", " "));
	}

	public static String generateAutoModelObjectKey(String tenantShortName, String modelName, Long userId) {
		// Produces tenant_model_userId, with special characters stripped from the model name only.
		return tenantShortName + "_" + cleanSpecialChars(modelName) + "_" + userId;
	}

	public static final String cleanSpecialChars(String name) {
		// Removes each listed punctuation character and keeps letters, digits, spaces,
		// underscores, hyphens, dots, commas, colons, @, ~ and backticks.
		name = name.replaceAll("[\\!\\#\\$\\%\\^\\&\\*\\(\\)\\+\\=\\|\\\\\\[\\]\\{\\}\\'\\\"\\;\\<\\>\\?\\/]",
				"");
		return name;
	}

	/**
	 * Applies the given rename criteria to a label, in order, and trims the result.
	 * Criteria types: 0 clean special characters, 1 regex replace (from/to, whole word,
	 * case sensitive), 2 title case, 3 capitalize first letter, 4 upper case, 5 lower case.
	 */
	public static final String renameLabel(String name, List<RenameLabelDTO> criterias) {
		if (name == null) {
			return name;
		}
		// Criteria run in list order, so the output of one feeds the next; unknown type codes are
		// skipped.
		Iterator<RenameLabelDTO> iterator = criterias.iterator();
		while(iterator.hasNext()) {
			RenameLabelDTO renameLabelDTO = iterator.next();
			switch (renameLabelDTO.getType()) {
			case 0:
				name = Util.cleanSpecialChars(name);
				break;
			case 1:
				// The from text is used as a regular expression, not as a literal, so
				// metacharacters in it keep their regex meaning.
				String regex = renameLabelDTO.getFrom();
				if (renameLabelDTO.isWholeWord()) {
					regex = "\\b" + regex + "\\b";
				}
				if (!renameLabelDTO.isCaseSensitive()) {
					regex = "(?i)" + regex;
				}
				if (name != null)
					name = name.replaceAll(regex, renameLabelDTO.getTo() == null ? "" : renameLabelDTO.getTo());
				break;
			case 2:
				name = WordUtils.capitalizeFully(name);
				break;
			case 3:
				name = StringUtils.capitalize(name);
				break;
			case 4:
				name = StringUtils.upperCase(name);
				break;
			case 5:
				name = StringUtils.lowerCase(name);
				break;
			}
		}
		return StringUtils.trim(name);
	}

	public static final String generateObjectKey(String name, MetaObjectType objType) {
		if (name != null) {
			try {
				// Only the first 35 characters of the name go into the key, upper-cased after
				// toId, followed by an underscore and a random number.
				String objName = Util.toId(StringUtils.substring(name, 0, 35)).toUpperCase();
				objName = objName + "_" + getUniqueId();
				return StringUtils.substring(objName, 1, 50);
			} catch (Exception e) {
				// Do nothing
			}
		}
		// A null name, or any exception above, gives a key that is just the random number.
		return "" + getUniqueId();
	}

	public static long getUniqueId() {
		// Returns the upper 64 bits of a random UUID, which can be negative, so its text can start
		// with a minus sign.
		UUID id = UUID.randomUUID();
		long mostSignificantBits = id.getMostSignificantBits();
		return mostSignificantBits;
	}

	public static final String toId(String name) {
		// Order matters. Separators become underscores first, operators become words, and runs of
		// underscores are collapsed only after that, so Unit Price (USD) becomes Unit_Price_USD_
		// and a-b becomes a_HYPHEN_b.
		name = name.replaceAll("[ .,:(){}\\[\\]]", "_");
		name = name.replaceAll("[\"`']", "");
		name = name.replaceAll("[*]", "_TIMES_");
		name = name.replaceAll("[/]", "_DIVIDED_BY_");
		name = name.replaceAll("[+]", "_PLUS_");
		name = name.replaceAll("[-]", "_HYPHEN_");
		name = name.replaceAll("_+", "_");
		name = name.replaceAll("[@]", "");
		name = name.replaceAll("[~]", "");
		return cleanSpecialChars(name);
	}

	private static boolean isLatinLetter(char ch) {
		return (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z'));
	}

	/**
	 * '&' is replaced first; replacing it later would turn the '&' of the new entities into
	 * "&amp;".
	 */
	public static String escapeXml(String s) {
		return s.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&apos;");
	}

	private static boolean isAsciiDigit(char ch) {
		return ('0' <= ch && ch <= '9');
	}

	private static boolean isAcceptableNonLetter(char ch) {
		return (ch == '_' || ch == '$');
	}

	public static boolean validateId(final CharSequence id) {
		// Null or empty ids are rejected; a leading digit is accepted.
		if (id == null || id.length() == 0) {
			return false;
		}

		final int len = id.length();

		for (int i = 0; i < len; i++) {
			final char ch = id.charAt(i);
			// Only ASCII letters, digits, underscore and dollar pass, so accented letters or a
			// hyphen make the id invalid.
			if (!isLatinLetter(ch) && !isAsciiDigit(ch) && !isAcceptableNonLetter(ch)) {
				return false;
			}
		}

		return true;
	}

	public static IllegalArgumentException idValidationFailed(String id) {
		// The exception is returned, not thrown, so the caller must throw it.
		return new IllegalArgumentException(
				"Cannot set id '" + id + "'. Please use Util.toId() to create a well-formed identifier");
	}

	public static final String NVL(String source, String def) {
		// An empty string is treated the same as null and yields the default.
		if (source == null || source.length() == 0) {
			return def;
		}
		return source;
	}

	public static final String uniquify(final String id, final List<? extends IMetaObject> metaObjects) {
		boolean gotNew = false;
		boolean found = false;
		int metaObjectNr = 1;
		String newId = id;
		// Each pass rescans the whole list; on a case-insensitive hit the suffix grows from _2
		// upward, always on the original id. If X and X_2 exist, the result is X_3.
		while (!gotNew) {
			for (IMetaObject metaObject : metaObjects) {
				if (metaObject.getObjectKey().equalsIgnoreCase(newId)) {
					found = true;
					break;
				}
			}
			if (found) {
				++metaObjectNr;
				newId = id + "_" + metaObjectNr;
				found = false;
			} else {
				gotNew = true;
			}
		}
		return newId;
	}

	public static final String proposeSqlBasedLogicalTableId(String locale, LogicalTable businessTable,
			SqlPhysicalTable physicalTable) {
		// Unlike the column and category variants, the table id is not upper-cased.
		String baseID = toId(businessTable.getName(locale));
		// Falls back to the target table name when the physical table has no name for the locale
		// or the name is empty.
		String namePart = toId(NVL(physicalTable.getName(locale), physicalTable.getTargetTable()));
		String id = getBusinessTableIdPrefix() + baseID + "_" + namePart;
		return id;
	}

	public static final String proposeSqlBasedLogicalTableId(String locale, LogicalTable businessTable,
			SqlPhysicalTable physicalTable, List<LogicalTable> tables) {
		String id = proposeSqlBasedLogicalTableId(locale, businessTable, physicalTable);
		// Same suffixing as uniquify, but against the given tables, for example bt_A_B already
		// taken gives bt_A_B_2.
		return proposeUnique(id, tables);
	}

	public static final String proposeSqlBasedLogicalColumnId(String locale, LogicalTable businessTable,
			SqlPhysicalColumn physicalColumn) {
		String baseID = toId(businessTable.getName(locale));
		// Falls back to the target column when the localized name is null or empty.
		String namePart = toId(NVL(physicalColumn.getName(locale), physicalColumn.getTargetColumn()));
		String id = getLogicalColumnIdPrefix() + baseID + "_" + namePart;
		return id.toUpperCase();
	}

	public static final String proposeSqlBasedLogicalColumnId(String locale, LogicalTable table,
			SqlPhysicalColumn physicalColumn, List<LogicalColumn> columns) {
		String id = proposeSqlBasedLogicalColumnId(locale, table, physicalColumn);
		return proposeUnique(id, columns);
	}

	/**
	 * Same loop as uniquify, restricted to MetaObject lists; the comparison ignores case.
	 */
	private static final String proposeUnique(String id, List<? extends MetaObject> list) {
		boolean gotNew = false;
		boolean found = false;
		int num = 1;
		String newId = id;
		while (!gotNew) {
			for (MetaObject col : list) {
				if (col.getObjectKey().equalsIgnoreCase(newId)) {
					found = true;
					break;
				}
			}
			if (found) {
				++num;
				newId = id + "_" + num;
				found = false;
			} else {
				gotNew = true;
			}
		}
		return newId;
	}

	public static final String proposeSqlBasedCategoryId(String locale, LogicalTable table, Category category) {
		// The table part comes from the table's stt property, not from its name; a null table
		// leaves it empty.
		String baseID = table != null ? toId((String)table.getProperty("stt")) : "";
		// With stt ORDERS and category Sales, the final id is C_ORDERS_SALES; a missing category
		// name drops the second part.
		String namePart = category != null && category.getName(locale) != null ? "_" + toId(category.getName(locale))
				: "";
		String id = getCategoryIdPrefix() + baseID + namePart;
		return id.toUpperCase();
	}

	public static final String proposeSqlBasedCategoryId(String locale, LogicalTable table, Category category,
			List<Category> categories) {
		String id = proposeSqlBasedCategoryId(locale, table, category);
		return proposeUnique(id, categories);
	}

	/**
	 * It is checking if two logical column relationship it already exist or not
	 * 
	 * @param lm:
	 *            LogicalModel
	 * @param table1:
	 *            first logical table
	 * @param table2:
	 *            second logical table
	 * @param column1:
	 *            logical column of first table
	 * @param column2:
	 *            logical column of second table
	 * @return true if a relation exists between two logical columns defined from
	 *         two logical tables
	 */
	public static boolean isLogicalRelationExists(LogicalModel lm, LogicalTable table1, LogicalTable table2,
			LogicalColumn column1, LogicalColumn column2) {
		List<LogicalRelationship> lrs = lm.getLogicalRelationships();
		boolean relationExists = false;
		for (LogicalRelationship logicalRelationship : lrs) {
			LogicalColumn lc1 = null;
			LogicalColumn lc2 = null;
			// Accepts the relationship in either direction between the two tables; otherwise lc1
			// and lc2 stay null and the columns are not compared.
			if ((table1.equals(logicalRelationship.getFromTable()) && table2.equals(logicalRelationship.getToTable()))
					|| (table1.equals(logicalRelationship.getToTable())
							&& table2.equals(logicalRelationship.getFromTable()))) {
				lc1 = logicalRelationship.getToColumn();
				lc2 = logicalRelationship.getFromColumn();
			}
			// Columns also match in either order, so a relation from A.x to B.y is found when
			// asked about B.y and A.x.
			if (lc1 != null && lc2 != null
					&& (lc1.equals(column1) && lc2.equals(column2) || lc1.equals(column2) && lc2.equals(column1))) {
				relationExists = true;
				break;
			}
		} // for
		return relationExists;
	}

	public static Set<MetaObject> getMetaObjectsByType(int objType, Set<MetaObject> metaObjects) {
		Set<MetaObject> objects = new HashSet<>();
		for (MetaObject metaObject : metaObjects) {
			// Returns a new set; the input set is left unchanged.
			if (metaObject.getObjType() == objType) {
				objects.add(metaObject);
			}
		}
		return objects;
	}

	public static List<LogicalRelationship> getLogicalRelationsForTable(LogicalModel lm, LogicalTable table1) {
		List<LogicalRelationship> lrs = lm.getLogicalRelationships();
		List<LogicalRelationship> lrsForTable = new ArrayList<>();
		for (LogicalRelationship logicalRelationship : lrs) {
			// Includes relationships where the table is either end; a self-relationship is added
			// once.
			if (table1.equals(logicalRelationship.getFromTable()) || table1.equals(logicalRelationship.getToTable())) {
				lrsForTable.add(logicalRelationship);
			}
		} // for
		return lrsForTable;
	}

	public static String evaluateFormula(String formula, HashMap<String, String> replacements, String replacePattern) {
		// The caller's pattern must have at least one capturing group, because group 1 is the
		// lookup key.
		Pattern pattern = Pattern.compile(replacePattern);
		Matcher matcher = pattern.matcher(formula);
		StringBuilder builder = new StringBuilder();
		int i = 0;
		while (matcher.find()) {
			String replacement = replacements.get(matcher.group(1));
			builder.append(formula.substring(i, matcher.start()));
			// Unknown keys leave the matched text as it was. With pattern \{(\w+)\} and a mapped
			// to X, {a}+{b} becomes X+{b}.
			if (replacement == null) {
				builder.append(matcher.group(0));
			} else {
				builder.append(replacement);
			}
			i = matcher.end();
		}
		// Appends the text after the last match, or the whole formula when nothing matched.
		builder.append(formula.substring(i, formula.length()));
		return builder.toString();
	}

	public static Date getOlderDateByFrequency(Integer frequency, String frequencyType) {
		if (frequency != null && !StringUtils.isEmpty(frequencyType)) {
			Calendar cal = Calendar.getInstance();
			Integer field = null;
			// D, W and M subtract days, weeks or months from now, so frequency 2 with W gives the
			// moment two weeks ago.
			if ("D".equals(frequencyType)) {
				field = Calendar.DAY_OF_YEAR;
			} else if ("W".equals(frequencyType)) {
				field = Calendar.WEEK_OF_YEAR;
			} else if ("M".equals(frequencyType)) {
				field = Calendar.MONTH;
			}
			cal.add(field, -frequency);
			return cal.getTime();
		}
		return null;
	}

	public static String getZipPath(String filePath) {
		// Default extension orb and no rename: /data/r.xml becomes /data/r.orb holding the entry
		// r.xml.
		return getZipPath(filePath, "orb", null);
	}

	public static String getZipPath(String filePath, String extension, String fName) {
		return getZipPath(filePath, extension, fName, null);
	}

	public static String getZipPath(String filePath, String extension, String fName, String targetPath) {
		logger.debug("filePath {}", filePath);
		logger.debug("extension {}", extension);
		logger.debug("fName {}", fName);
		logger.debug("targetPath {}", targetPath);
		File sourceFilePath = new File(filePath);
		if (!sourceFilePath.exists()) {
			throw new IllegalStateException("Error when zip the file : FilePath not found : " + filePath);
		}
		String fileName = FilenameUtils.removeExtension(sourceFilePath.getName());
		String srcext = FilenameUtils.getExtension(sourceFilePath.getName());
		String path = sourceFilePath.getParent();
		logger.debug("Source File Extension : {}", srcext);
		logger.debug("Source File Name      : {}", fileName);
		logger.debug("Source File Path      : {}", path);

		// A non-empty targetPath replaces the source folder as the place where the zip and any
		// renamed copy are written.
		if (StringUtils.isNotEmpty(targetPath)) {
			// It means the target path is different to source path
			path = targetPath;
		}

		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		logger.debug("Target File Path      : {}", path);

		String zipFilePath = null;
		File newFile = null;

		byte[] buffer = new byte[1024];
		try {
			File srcFile = new File(filePath);
			// With fName, the source is first copied to fName plus its own extension, and that
			// copy is what gets zipped, so the entry takes the new name.
			if (fName != null) {
				zipFilePath = path + fName + "." + extension;
				newFile = new File(path + fName + "." + srcext);
				// Skips the copy when source and target resolve to the same file.
				if (!srcFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
					FileUtils.copyFile(srcFile, newFile);
				}
			} else {
				zipFilePath = path + fileName + "." + extension;
				newFile = srcFile;
			}

		} catch (IOException e) {
			throw new IllegalStateException("Error while coping the source to new file :", e);
		}
		logger.debug("Zip File Path      : {}", zipFilePath);

		// FileOutputStream truncates an existing zip at that path; I/O errors are rethrown as
		// IllegalStateException.
		try (FileOutputStream fos = new FileOutputStream(zipFilePath); ZipOutputStream zos = new ZipOutputStream(fos)) {
			try (FileInputStream fis = new FileInputStream(newFile)) {
				zos.putNextEntry(new ZipEntry(newFile.getName()));
				int length;
				while ((length = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, length);
				}
				zos.closeEntry();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Erro when zip the file " + fName + ". Error=>", e);
		}
		return zipFilePath;
	}

	public static String getUnZipPath(String fileZip) throws FileNotFoundException, IOException { 
	    byte[] buffer = new byte[1024];
	    ZipInputStream zis = null; 
	    FileOutputStream fos = null; 
	    try {
	        String fileName = null; 
	        boolean hasEntries = false;
	        // Entries are extracted next to the zip file, into the folder part of its path
	        // including the trailing separator.
	        String path = fileZip.substring(0, fileZip.lastIndexOf(File.separator) + 1);
	        String basePath = new File(path).getCanonicalPath();
	        zis = new ZipInputStream(new FileInputStream(fileZip));
	        ZipEntry zipEntry = zis.getNextEntry();

	        while(zipEntry != null) {
	            hasEntries = true;
	            fileName = path + zipEntry.getName();
	            File newFile = new File(fileName);
	            // Adding the separator stops a sibling folder whose name starts with the base
	            // folder's name from passing the prefix check.
	            if (!newFile.getCanonicalPath().startsWith(basePath + File.separator)) {
	                throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
	            }
	            fos = new FileOutputStream(newFile);     
	            int len;
	            while ((len = zis.read(buffer)) > 0) {
	                fos.write(buffer, 0, len);
	            }
	            fos.close();   
	            zipEntry = zis.getNextEntry();
	        }
	        zis.closeEntry();
	        zis.close();   
	        // Returns the path of the last entry written, or the zip path itself when the archive
	        // had no entries.
	        return (hasEntries || !StringUtils.isBlank(fileName)) ? fileName : fileZip;
	    }
	    finally {
	        IOUtils.closeQuietly(zis);
	        IOUtils.closeQuietly(fos);
	    }	    
	}

	/**
	 * Shared across calls and filled by populateFilesList; zipDirectory resets it under its class
	 * lock before each use.
	 */
	private static List<String> filesListInDir = new ArrayList<>();

	public static synchronized void zipDirectory(File dir, String zipDirName) throws IOException {
		filesListInDir = new ArrayList<>();
		populateFilesList(dir);
		// now zip files one by one
		// create ZipOutputStream to write to the zip file
		try (FileOutputStream fos = new FileOutputStream(zipDirName);
				ZipOutputStream zos = new ZipOutputStream(fos)) {
			// Only regular files are listed, so empty directories are not stored in the zip.
			for (String filePath : filesListInDir) {
				// for ZipEntry we need to keep only relative file path, so we used substring on
				// absolute path
				ZipEntry ze = new ZipEntry(filePath.substring(dir.getAbsolutePath().length() + 1, filePath.length()));
				zos.putNextEntry(ze);
				// read the file and write to ZipOutputStream
				try (FileInputStream fis = new FileInputStream(filePath)) {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
					zos.closeEntry();
				}
			}
		}
	}

	/**
	 * This method populates all the files in a directory to a List
	 */
	private static void populateFilesList(File dir) throws IOException {
		// Recurses into every non-file entry and adds absolute file paths depth first.
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				filesListInDir.add(file.getAbsolutePath());
			} else {
				populateFilesList(file);
			}
		}
	}

	/**
	 * Unzip the file in the target folder.
	 * 
	 * @param fileZip
	 * @param destPath
	 * @throws IOException
	 */
	public static void getUnzipDirectory(final String fileZip, String destPath) throws IOException {
		File destDir = new File(destPath);
		byte[] buffer = new byte[1024];
		try(ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip))){			
			ZipEntry zipEntry = zis.getNextEntry();
			while (zipEntry != null) {
				// Every entry path passes the containment check in newFile before anything is
				// written.
				File newFile = newFile(destDir, zipEntry);
				if (zipEntry.isDirectory()) {
					if (!newFile.isDirectory() && !newFile.mkdirs()) {
						throw new IOException("Failed to create directory " + newFile);
					}
				} else {
					// Parent folders are created because file entries can appear without a
					// preceding directory entry.
					File parent = newFile.getParentFile();
					if (!parent.isDirectory() && !parent.mkdirs()) {
						throw new IOException("Failed to create directory " + parent);
					}

					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
				}
				zipEntry = zis.getNextEntry();
			}
			zis.closeEntry();
		}
	}

	/**
	 * Resolves the zip entry inside the destination directory, rejecting entries
	 * that would land outside of it.
	 */
	private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
		File destFile = new File(destinationDir, zipEntry.getName());

		String destDirPath = destinationDir.getCanonicalPath();
		String destFilePath = destFile.getCanonicalPath();

		// The separator suffix makes a sibling such as /out2 fail the prefix check against /out;
		// an entry that resolves to the directory itself is rejected too.
		if (!destFilePath.startsWith(destDirPath + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
		}

		return destFile;
	}

	public static Integer[] getAcls(Integer aclSum) {
		// Sums outside 0 to 511, or null, give null.
		if (aclMap.containsKey(aclSum)) {
			return aclMap.get(aclSum);
		}
		return null;
	}

	public static boolean[] populateAccessPermissions(int aclSum, boolean[] accessPermissions) {
		// Each permission value 2^k sets index k, so a sum of 6 sets indexes 1 and 2; flags that
		// are already true are never cleared, and an invalid sum leaves the array unchanged.
		Integer[] subset = getAcls(new Integer(aclSum));
		if (subset != null && subset.length > 0) {
			for (Integer permission : subset) {
				if (permission == 1)
					accessPermissions[0] = true;
				if (permission == 2)
					accessPermissions[1] = true;
				if (permission == 4)
					accessPermissions[2] = true;
				if (permission == 8)
					accessPermissions[3] = true;
				if (permission == 16)
					accessPermissions[4] = true;
				if (permission == 32)
					accessPermissions[5] = true;
				if (permission == 64)
					accessPermissions[6] = true;
				if (permission == 128)
					accessPermissions[7] = true;
				if (permission == 256)
					accessPermissions[8] = true;
			}
		}
		return accessPermissions;
	}

	public static boolean usingEvaluateFuncitonInExpression(String formula, String evaluateFunctionName) {
		// Falls back to EVALUATE; the name is inserted into the regex unescaped and matched
		// case-sensitively, followed by optional whitespace and an opening parenthesis.
		if (StringUtils.isBlank(evaluateFunctionName))
			evaluateFunctionName = "EVALUATE";
		Pattern pattern = Pattern.compile("(" + evaluateFunctionName + ")\\s*\\(");
		Matcher matcher = pattern.matcher(formula);
		return matcher.find();
	}

	public static Long getOwnerIdfromUISearchFormat(String ownerInUiFormat) {
		Long owner = null;
		if (ownerInUiFormat != null) {
			// anyone yields null, the "by me" tokens yield the logged-in user's id, the "not by
			// me" tokens yield -1000, and anything else must parse as a long or Long.parseLong
			// throws NumberFormatException.
			switch (ownerInUiFormat) {
			case "anyone":
				owner = null;
				break;
			case "ownedbyme":
			case "submittedbyme":
				owner = SecurityUtils.loggedInUser().getId();
				break;
			case "notownedbyme":
			case "notsubmittedbyme":
				owner = -1000L;
				break;
			default:
				owner = Long.parseLong(ownerInUiFormat);
			}
		}
		return owner;
	}

	public static Date[] getDatesfromUISearchFormat(String dateInUiFormat) throws ParseException {
		Date[] dates = null;
		String[] dateStrings;
		// Blank input and anytime both return null.
		if (StringUtils.isNoneBlank(dateInUiFormat)) {
			dates = new Date[2];
			Calendar cal = Calendar.getInstance();
			switch (dateInUiFormat) {
			case "anytime":
				dates = null;
				break;
			// Ranges are widened by a day: today runs from this time yesterday to this time
			// tomorrow.
			case "today":
				cal.add(Calendar.DATE, -1);
				dates[0] = cal.getTime();
				cal.add(Calendar.DATE, 2);
				dates[1] = cal.getTime();
				break;
			case "yesterday":
				dates[1] = cal.getTime();
				cal.add(Calendar.DATE, -2);
				dates[0] = cal.getTime();
				break;
			// Ends one day after now and starts 8 days before that, so the range is now minus 7
			// days to now plus 1 day; the 30 and 90 day cases follow the same pattern.
			case "Last7days":
				cal.add(Calendar.DATE, 1);
				dates[1] = cal.getTime();
				cal.add(Calendar.DATE, -8);
				dates[0] = cal.getTime();
				break;
			case "Last30days":
				cal.add(Calendar.DATE, 1);
				dates[1] = cal.getTime();
				cal.add(Calendar.DATE, -31);
				dates[0] = cal.getTime();
				break;
			case "Last90days":
				cal.add(Calendar.DATE, 1);
				dates[1] = cal.getTime();
				cal.add(Calendar.DATE, -91);
				dates[0] = cal.getTime();
				break;
			case "tomorrow":
				// Tomorrow runs from now to now plus 2 days.
				dates[0] = cal.getTime();
				cal.add(Calendar.DATE, 2);
				dates[1] = cal.getTime();
				break;
			case "Next7days":
				// Starts one day before now and ends 8 days after that, that is now plus 7 days;
				// the 30 and 90 day cases follow the same pattern.
				cal.add(Calendar.DATE, -1);
				dates[0] = cal.getTime();
				cal.add(Calendar.DATE, 8);
				dates[1] = cal.getTime();
				break;
			case "Next30days":
				cal.add(Calendar.DATE, -1);
				dates[0] = cal.getTime();
				cal.add(Calendar.DATE, 31);
				dates[1] = cal.getTime();
				break;
			case "Next90days":
				cal.add(Calendar.DATE, -1);
				dates[0] = cal.getTime();
				cal.add(Calendar.DATE, 91);
				dates[1] = cal.getTime();
				break;
			default:
				// An explicit range is start,end in yyyy-MM-dd'T'HH:mm:ss, parsed in the default
				// time zone and widened by one day on each side.
				dateStrings = dateInUiFormat.split(",");
				DateFormat paramDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				dates[0] = DateUtils.addDays(paramDateFormat.parse(dateStrings[0]), -1);
				dates[1] = DateUtils.addDays(paramDateFormat.parse(dateStrings[1]), 1);
				break;
			}
		}
		return dates;
	}

	public static PreparedStatement createParameterizedPreparedStatement(Connection conn, String sqlQuery,
			Map<String, Parameter> params) throws SQLException {
		PreparedStatement pstmt = null;
		List<String> paramsList = new ArrayList<>();
		String replacement = "?";
		// The reluctant .+? stops at the first closing bracket, so two placeholders on one line
		// give two names.
		Pattern pattern = Pattern.compile("\\[param:(.+?)\\]");
		Matcher matcher = pattern.matcher(sqlQuery);
		StringBuilder builder = new StringBuilder();
		int i = 0;
		while (matcher.find()) {
			// Names are kept in order of appearance, repeats included, so each ? gets its own
			// position.
			paramsList.add(matcher.group(1));
			builder.append(sqlQuery.substring(i, matcher.start()));
			builder.append(replacement);
			i = matcher.end();
		}
		// Without placeholders the SQL is prepared unchanged; closing the returned statement is
		// left to the caller.
		if (CollectionUtils.isNotEmpty(paramsList)) {
			builder.append(sqlQuery.substring(i, sqlQuery.length()));
			sqlQuery = builder.toString();
			logger.debug("Paramterized sql query=>{}", sqlQuery);

			pstmt = conn.prepareStatement(sqlQuery);
			int ind = 1;

			for (String paramName : paramsList) {
				Parameter parameter = params.get(paramName);
				if (parameter == null) {
					logger.warn("Parameter \"" + paramName
							+ "\" is not supplied to generate metadata. Considering default as empty string value");
					// A missing parameter is bound as an empty string by way of a STRING parameter
					// with an empty default.
					parameter = new Parameter(paramName, DataType.STRING, "");
				}
				// Binds each parameter's default value, positions starting at 1.
				pstmt.setObject(ind, parameter.getDefaultValue());
				ind++;
			}
		} else {
			pstmt = conn.prepareStatement(sqlQuery);
		}
		return pstmt;
	}

	/**
	 * Inlines literal values in place of [param:name] placeholders, using the dialect's date and
	 * string quoting. All occurrences of a name are replaced in one pass. The matcher keeps
	 * scanning the unmodified text, so later repeats of that name find nothing left to replace. On
	 * any exception the error is logged and an IllegalStateException is thrown.
	 */
	public static String replaceWithParameterValues(String sql, Map<String, Object> parameters, SQLDialectInterface sqlDialect) {
		try {
			Pattern pattern = Pattern.compile("\\[param:(.+?)\\]");
			Matcher matcher = pattern.matcher(sql);

			while (matcher.find()) {
				String paramName = matcher.group(1);
				StringBuilder sb = new StringBuilder();
				Object paramValue = parameters.get(paramName);
				if (paramValue != null) {
					if (paramValue instanceof Timestamp) {
						Date dt = new Date(((Timestamp) paramValue).getTime());
						sb.append(sqlDialect.getDateQuery(dt));
					} else if (paramValue instanceof Date) {
						sb.append(sqlDialect.getDateQuery((Date) paramValue));
					} else if (paramValue instanceof Double || paramValue instanceof Integer
							|| paramValue instanceof Long || paramValue instanceof Float) {
						sb.append(paramValue.toString());
					} else if (paramValue instanceof Object[]) {
						Object[] param = (Object[]) paramValue;
						for (int i = 0; i < param.length; i++) {
							if (i != 0) {
								sb.append(" , ");
							}
							if (param[i] instanceof Timestamp) {
								Date dt = new Date(((Timestamp) param[i]).getTime());
								sb.append(sqlDialect.getDateQuery(dt));
							} else if (param[i] instanceof Date) {
								sb.append(sqlDialect.getDateQuery((Date) param[i]));
							} else if (param[i] instanceof Double || param[i] instanceof Integer
									|| param[i] instanceof Long || param[i] instanceof Float) {
								sb.append(param[i].toString());
							} else {
								sb.append(sqlDialect.quoteStringLiteral(param[i].toString()));
							}
						}
					} else {
						sb.append(sqlDialect.quoteStringLiteral(paramValue.toString()));
					}
				} else {
					// A missing or null value becomes the SQL keyword NULL.
					sb.append("NULL");
				}
				// Pattern.quote protects regex characters in the name, and quoteReplacement keeps
				// $ or \ in the value literal.
				sql = sql.replaceAll("\\[param:" + Pattern.quote(paramName) + "\\]", Matcher.quoteReplacement(sb.toString()));
			}
		} catch (Exception e) {
			logger.error("Error when replacing parameter bind variables in preexecute block", e);
			throw new IllegalStateException("Error when replacing parameter bind variables", e);
		}
		return sql;
	}
}
