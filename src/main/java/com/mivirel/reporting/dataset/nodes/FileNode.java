package com.mivirel.reporting.dataset.nodes;

/**
 * A data node read from an uploaded file: CSV, EXCEL (one node per sheet), XML or JSON.
 */
public class FileNode extends DataNode {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String filePath;
	private String fileType;
	private String sheetName;
	private String loadFilePattern;

	public FileNode() {
		super();
	}

	public FileNode(String name, String description) {
		super(name, description);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getLoadFilePattern() {
		return loadFilePattern;
	}

	public void setLoadFilePattern(String loadFilePattern) {
		this.loadFilePattern = loadFilePattern;
	}

	/**
	 * Whether the first row holds the column names: the HEADER_PRESENT reader option, true when unset.
	 */
	public boolean headerExist() {
		Object headerPresent = getReaderOptions().get("HEADER_PRESENT");
		return headerPresent == null || Boolean.TRUE.equals(headerPresent);
	}
}
