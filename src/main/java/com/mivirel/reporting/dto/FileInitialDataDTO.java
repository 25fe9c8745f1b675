/*
 * Carries the request data for a file import: where the content comes from (file location and
 * location type, or pasted text), its FileImportType, names and descriptions for the item and its
 * dataset, request parameters, and optional credentials. Every String field carries
 * @NoHtmlScriptAllowed, while the enum fileType and the Boolean isSecured do not. The class has no
 * logic beyond accessors and a toString that masks the password.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.business.types.FileImportType;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

public class FileInitialDataDTO {

    @NoHtmlScriptAllowed
    private String fileLocation;

    @NoHtmlScriptAllowed
    private String locationType;

    /**
     * Not annotated, since it is an enum value rather than free text.
     */
    private FileImportType fileType;

    @NoHtmlScriptAllowed
    private String name;

    @NoHtmlScriptAllowed
    private String description;

    @NoHtmlScriptAllowed
    private String datasetName;

    @NoHtmlScriptAllowed
    private String datasetDescription;

    @NoHtmlScriptAllowed
    private String pastedText;

    @NoHtmlScriptAllowed
    private String reqParams;

    @NoHtmlScriptAllowed
    private String userName;

    /**
     * A Boolean, so null, true and false are all possible; callers must handle null before
     * unboxing.
     */
    private Boolean isSecured;

    @NoHtmlScriptAllowed
    private String password;

    @NoHtmlScriptAllowed
    private String objectKey;

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDatasetDescription() {
        return datasetDescription;
    }

    public void setDatasetDescription(String datasetDescription) {
        this.datasetDescription = datasetDescription;
    }

    public String getPastedText() {
        return pastedText;
    }

    public void setPastedText(String pastedText) {
        this.pastedText = pastedText;
    }

    public String getReqParams() {
        return reqParams;
    }

    public void setReqParams(String reqParams) {
        this.reqParams = reqParams;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Accessor names follow getIsSecured and setIsSecured, so bean tools see the property as
     * "isSecured".
     */
    public Boolean getIsSecured() {
        return isSecured;
    }

    public void setIsSecured(Boolean isSecured) {
        this.isSecured = isSecured;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public FileImportType getFileType() {
        return fileType;
    }

    public void setFileType(FileImportType fileType) {
        this.fileType = fileType;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    /**
     * Prints every field, but the password appears only as "****" when set and as null when
     * absent, so its length is not shown. pastedText and reqParams are printed in full and can
     * make the string long.
     */
    @Override
    public String toString() {
        return "FileInitialDataDTO [fileLocation=" + fileLocation + ", locationType=" + locationType + ", fileType=" + fileType + ", name=" + name
                + ", description=" + description + ", datasetName=" + datasetName + ", datasetDescription=" + datasetDescription + ", pastedText="
                + pastedText + ", reqParams=" + reqParams + ", userName=" + userName + ", isSecured=" + isSecured + ", password=" + (password == null ? null : "****")
                + ", objectKey=" + objectKey + "]";
    }
}
