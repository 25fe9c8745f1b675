/*
 * Holds the settings for one metadata schema copy, and can only be created through the nested
 * builder. The builder's build step checks that the fields needed by the chosen copy type are set,
 * then passes the builder's values to the private constructor. Once built, the context has getters
 * and no setters, so its values stay fixed. Zipping and constraint application default to on, and
 * the user name defaults to DEFAULT_USERNAME.
 */
package com.mivirel.reporting.schemabuilder.copy;

public class MetaDataSchemaCopyContext {
	private MetaDataSchemaCopyType metaDataSchemaCopyType;
	/**
	 * The constructor overwrites this initializer, so the builder's default of true is the one
	 * that takes effect.
	 */
	private boolean isZipped = true;
	private String filePath;
	private String fileName;
	private String userName;
	private String password;
	private boolean isSanitized;
	private boolean applyConstraints = true; 
	private String fromDatasourceKey;
	private String toDatasourceKey;
	public MetaDataSchemaCopyType getMetaDataSchemaCopyType() {
		return metaDataSchemaCopyType;
	}
	public boolean isZipped() {
		return isZipped;
	}
	public String getFilePath() {
		return filePath;
	}
	public String getFileName() {
		return fileName;
	}
	public String getUserName() {
		return userName;
	}
	public String getPassword() {
		return password;
	}
	public boolean isSanitized() {
		return isSanitized;
	}
	public String getFromDatasourceKey() {
		return fromDatasourceKey;
	}
	public String getToDatasourceKey() {
		return toDatasourceKey;
	}
	public boolean isApplyConstraints() {
		return applyConstraints;
	}
	/**
	 * Copies every builder field as is. Any field the builder left unset stays null, or false for
	 * the sanitized flag.
	 */
	private MetaDataSchemaCopyContext(MetaDataSchemaCopyContextBuilder builder) {
		this.metaDataSchemaCopyType = builder.metaDataSchemaCopyType;
		this.isZipped = builder.isZipped;
		this.filePath = builder.filePath;
		this.fileName = builder.fileName;
		this.userName = builder.userName;
		this.password = builder.password;
		this.isSanitized = builder.isSanitized;
		this.fromDatasourceKey = builder.fromDatasourceKey;
		this.toDatasourceKey = builder.toDatasourceKey;
		this.applyConstraints = builder.applyConstraints;
	}
	public static class MetaDataSchemaCopyContextBuilder {
		private MetaDataSchemaCopyType metaDataSchemaCopyType;
		private boolean isZipped = true;
		private String filePath;
		private String fileName;
		public static final String DEFAULT_USERNAME = "schemauser";
		/**
		 * Takes effect unless withUserName replaces it; passing null through that method leaves
		 * the user name null.
		 */
		private String userName = DEFAULT_USERNAME;
		private String password;
		private boolean isSanitized;
		private String fromDatasourceKey;
		private String toDatasourceKey;
		private boolean applyConstraints = true; 
		/**
		 * The copy type and sanitized flag are fixed here. Every other field is set through the
		 * chained methods, each of which returns this same builder.
		 */
		public MetaDataSchemaCopyContextBuilder(MetaDataSchemaCopyType metaDataSchemaCopyType, boolean isSanitized) {
			this.metaDataSchemaCopyType = metaDataSchemaCopyType;
			this.isSanitized = isSanitized;
		}
		public MetaDataSchemaCopyContextBuilder isZipped(boolean isZipped) {
			this.isZipped = isZipped;
			return this;
		}
		public MetaDataSchemaCopyContextBuilder withFilePath(String filePath) {
			this.filePath = filePath;
			return this;
		}
		public MetaDataSchemaCopyContextBuilder withFileName(String fileName) {
			this.fileName = fileName;
			return this;
		}
		public MetaDataSchemaCopyContextBuilder withUserName(String userName) {
			this.userName = userName;
			return this;
		}
		public MetaDataSchemaCopyContextBuilder withPassword(String password) {
			this.password = password;
			return this;
		}
		public MetaDataSchemaCopyContextBuilder withFromDatasourceKey(String fromDatasourceKey) {
			this.fromDatasourceKey = fromDatasourceKey;
			return this;
		}
		public MetaDataSchemaCopyContextBuilder withToDatasourceKey(String toDatasourceKey) {
			this.toDatasourceKey = toDatasourceKey;
			return this;
		}
		public MetaDataSchemaCopyContextBuilder applyConstraints(boolean applyConstraints) {
			this.applyConstraints = applyConstraints;
			return this;
		}
		/**
		 * The checks only test for null, so an empty string passes. For example,
		 * COPY_TO_DATASOURCE with only toDatasourceKey set builds without error, because the file
		 * fields are checked only for file-based types.
		 */
		public MetaDataSchemaCopyContext build() throws CopyContexBuildValidationException {
			// If the copy type is null, switching on it throws NullPointerException before any
			// validation message is produced.
			switch(metaDataSchemaCopyType) {
			case COPY_TO_FILE:
				if(fileName == null || filePath == null) {
					throw new CopyContexBuildValidationException("Copy to file type context cannot have empty fileName or filePath properties");
				}
				break;
			case COPY_TO_DATASOURCE:
				if(toDatasourceKey == null) {
					throw new CopyContexBuildValidationException("Copy to datasource type context cannot have empty toDatasourceKey property");
				}
				break;
			case COPY_FROM_FILE_TO_DATASOURCE:
				if(toDatasourceKey == null || fileName == null || filePath == null) {
					throw new CopyContexBuildValidationException("Copy from file to datasource type context cannot have empty toDatasourceKey, fileName and filePath properties");
				}
				break;
			case COPY_FROM_DATASOURCE_TO_DATASOURCE:
				// This is the only type that requires fromDatasourceKey; the other types never
				// check it.
				if(toDatasourceKey == null || fromDatasourceKey == null) {
					throw new CopyContexBuildValidationException("Copy from datasource to datasource type context cannot have empty toDatasourceKey and fromDatasourceKey properties");
				}
				break;
			// Reached by any enum constant not listed above, so adding a new copy type makes build
			// fail until a case is added for it.
			default:
				throw new CopyContexBuildValidationException("Invalid context type");
			}
			return new MetaDataSchemaCopyContext(this);
		}
	}
	
}
