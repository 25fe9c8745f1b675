/*
 * Carries one cube batch between the web layer and the code that builds it. It is either filled
 * through the no-arg constructor and setters, with up to fifteen uploaded files and matching
 * file-name strings, or built from stored batch data by one of the two property-map constructors.
 * The map constructors copy the ids, status, owner and date directly, and pull the batch name,
 * description and uploaded-file map out of a loosely typed property map. Nothing in the class
 * checks that an upload and its file-name field agree, and no method depends on another having
 * been called first.
 */
package com.mivirel.reporting.cpm.dto;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.util.Date;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public class CubeBatchDto {

	private Long id;   
	/**
	 * Left null by the six-argument constructor; only the seven-argument constructor and
	 * setFinanceCubeId fill it.
	 */
	private Long financeCubeId;
	private Long processId;
	private Date lastModifiedDate;
	/**
	 * A Boolean wrapper rather than a primitive, so an unset value reads as null, not false; no
	 * constructor sets it.
	 */
	private Boolean clearBatch ;
	/**
	 * Owner, name, description, status and every file-name string below carry the
	 * NoHtmlScriptAllowed annotation, whereas the ids, date, flag, uploads and map do not.
	 */
	@NoHtmlScriptAllowed
	private String owner;
	@NoHtmlScriptAllowed
	private String batchName;
	@NoHtmlScriptAllowed
	private String batchDescription;
	@NoHtmlScriptAllowed
	private String status;

	/**
	 * One String per upload slot below, named with the same stem plus Fname; no code here fills
	 * these from the MultipartFile fields, so they hold only what a caller or binder sets.
	 */
	@NoHtmlScriptAllowed
	private String ledgerUploadFname;
	@NoHtmlScriptAllowed
	private String periodUploadFname;
	@NoHtmlScriptAllowed
	private String segmentUploadFname;
	@NoHtmlScriptAllowed
	private String segmentValuesUploadFname;
	@NoHtmlScriptAllowed
	private String budgetUploadFname;
	@NoHtmlScriptAllowed
	private String budgetVersionsUploadFname;
	@NoHtmlScriptAllowed
	private String currencyUploadFname;
	@NoHtmlScriptAllowed
	private String journalSourcesUploadFname;
	@NoHtmlScriptAllowed
	private String journalCategoriesUploadFname;
	@NoHtmlScriptAllowed
	private String encumbrancesUploadFname;
	@NoHtmlScriptAllowed
	private String segmentRulesUploadFname;
	@NoHtmlScriptAllowed
	private String segmentHierarchyUploadFname;
	@NoHtmlScriptAllowed
	private String roleLedgerUploadFname;
	@NoHtmlScriptAllowed
	private String codeCombinationsUploadFname;
	@NoHtmlScriptAllowed
	private String balancesUploadFname;

	/**
	 * Fifteen MultipartFile slots, each null until its setter runs; the constructors never touch
	 * them, so an instance built from a property map carries no file content.
	 */
	private MultipartFile ledgerUpload;
	private MultipartFile periodUpload;
	private MultipartFile segmentUpload;
	private MultipartFile segmentValuesUpload;
	private MultipartFile budgetUpload;
	private MultipartFile budgetVersionsUpload;
	private MultipartFile currencyUpload;
	private MultipartFile journalSourcesUpload;
	private MultipartFile journalCategoriesUpload;
	private MultipartFile encumbrancesUpload;
	private MultipartFile segmentRulesUpload;
	private MultipartFile segmentHierarchyUpload;
	private MultipartFile roleLedgerUpload;
	private MultipartFile codeCombinationsUpload;
	private MultipartFile balancesUpload;
   
	/**
	 * Set by the map constructors straight from the batchFiles entry, or by its setter; null when
	 * that entry is missing.
	 */
	private Map<String, String> uploadedFilesMap;
	/**
	 * Returns the stored map itself, not a copy, so changes a caller makes show up in this object
	 * and in the very map the constructor took from its properties.
	 */
	public Map<String, String> getUploadedFilesMap() {
		return uploadedFilesMap;
	}

	public void setUploadedFilesMap(Map<String, String> uploadedFilesMap) {
		this.uploadedFilesMap = uploadedFilesMap;
	}

	//Getters Setters

	public MultipartFile getLedgerUpload() {
		return ledgerUpload;
	}

	/**
	 * Stores the reference as given, and a null clears the slot; every upload setter below follows
	 * the same pattern.
	 */
	public void setLedgerUpload(MultipartFile ledgerUpload) {
		this.ledgerUpload = ledgerUpload;
	}

	public MultipartFile getPeriodUpload() {
		return periodUpload;
	}

	public void setPeriodUpload(MultipartFile periodUpload) {
		this.periodUpload = periodUpload;
	}

	public MultipartFile getSegmentUpload() {
		return segmentUpload;
	}

	public void setSegmentUpload(MultipartFile segmentUpload) {
		this.segmentUpload = segmentUpload;
	}

	public MultipartFile getSegmentValuesUpload() {
		return segmentValuesUpload;
	}

	public void setSegmentValuesUpload(MultipartFile segmentValuesUpload) {
		this.segmentValuesUpload = segmentValuesUpload;
	}

	public MultipartFile getBudgetUpload() {
		return budgetUpload;
	}

	public void setBudgetUpload(MultipartFile budgetUpload) {
		this.budgetUpload = budgetUpload;
	}

	public MultipartFile getBudgetVersionsUpload() {
		return budgetVersionsUpload;
	}

	public void setBudgetVersionsUpload(MultipartFile budgetVersionsUpload) {
		this.budgetVersionsUpload = budgetVersionsUpload;
	}

	public MultipartFile getCurrencyUpload() {
		return currencyUpload;
	}

	public void setCurrencyUpload(MultipartFile currencyUpload) {
		this.currencyUpload = currencyUpload;
	}

	public MultipartFile getJournalSourcesUpload() {
		return journalSourcesUpload;
	}

	public void setJournalSourcesUpload(MultipartFile journalSourcesUpload) {
		this.journalSourcesUpload = journalSourcesUpload;
	}

	public MultipartFile getJournalCategoriesUpload() {
		return journalCategoriesUpload;
	}

	public void setJournalCategoriesUpload(MultipartFile journalCategoriesUpload) {
		this.journalCategoriesUpload = journalCategoriesUpload;
	}

	public MultipartFile getEncumbrancesUpload() {
		return encumbrancesUpload;
	}

	public void setEncumbrancesUpload(MultipartFile encumbrancesUpload) {
		this.encumbrancesUpload = encumbrancesUpload;
	}

	public MultipartFile getSegmentRulesUpload() {
		return segmentRulesUpload;
	}

	public void setSegmentRulesUpload(MultipartFile segmentRulesUpload) {
		this.segmentRulesUpload = segmentRulesUpload;
	}

	public MultipartFile getSegmentHierarchyUpload() {
		return segmentHierarchyUpload;
	}

	public void setSegmentHierarchyUpload(MultipartFile segmentHierarchyUpload) {
		this.segmentHierarchyUpload = segmentHierarchyUpload;
	}

	public MultipartFile getRoleLedgerUpload() {
		return roleLedgerUpload;
	}

	public void setRoleLedgerUpload(MultipartFile roleLedgerUpload) {
		this.roleLedgerUpload = roleLedgerUpload;
	}

	public MultipartFile getCodeCombinationsUpload() {
		return codeCombinationsUpload;
	}

	public void setCodeCombinationsUpload(MultipartFile codeCombinationsUpload) {
		this.codeCombinationsUpload = codeCombinationsUpload;
	}

	public MultipartFile getBalancesUpload() {
		return balancesUpload;
	}

	public void setBalancesUpload(MultipartFile balancesUpload) {
		this.balancesUpload = balancesUpload;
	}

	
	/**
	 * Leaves every field null, which suits setter-based binding where each field is filled
	 * separately.
	 */
	public CubeBatchDto() {}
	
	/**
	 * Builds a batch from stored values; properties must be non-null because get is called on it
	 * directly. Example: a name entry whose LocalizedString default-locale string is "Q1 close"
	 * and no description entry give batchName "Q1 close", batchDescription null and
	 * uploadedFilesMap null, while financeCubeId stays null.
	 */
	public CubeBatchDto(Long id, Long processId, String status, String owner, Date lastModifiedDate, Map<String,Object> properties) {
		this.id = id;
		this.status = status;
		this.processId = processId;
		this.owner = owner;
		this.lastModifiedDate = lastModifiedDate;
		
		// Any non-null name value must be a LocalizedString or the cast throws a
		// ClassCastException; get runs twice, once for the null check and once to read.
		this.batchName = properties.get("name") != null ? (( LocalizedString ) properties.get("name")).getDefaultLocaleString() : null;
		this.batchDescription = properties.get("description") != null ? (( LocalizedString ) properties.get("description")).getDefaultLocaleString() : null;
		// The cast is unchecked, so a batchFiles map with other key or value types is not caught
		// here and only fails when an entry is later read as a String; a value that is not a Map
		// does fail here with a ClassCastException.
		this.uploadedFilesMap = (Map<String, String>) properties.get("batchFiles");
	}
	
	/**
	 * Same mapping as the six-argument constructor plus financeCubeId; the property-map steps are
	 * repeated rather than delegated, so a change to one constructor must be made in both.
	 */
	public CubeBatchDto(Long id, Long processId, String status, String owner, Date lastModifiedDate, Map<String,Object> properties, Long financeCubeId) {
		this.id = id;
		this.status = status;
		this.processId = processId;
		this.owner = owner;
		this.lastModifiedDate = lastModifiedDate;
		
		this.batchName = properties.get("name") != null ? (( LocalizedString ) properties.get("name")).getDefaultLocaleString() : null;
		this.batchDescription = properties.get("description") != null ? (( LocalizedString ) properties.get("description")).getDefaultLocaleString() : null;
		this.uploadedFilesMap = (Map<String, String>) properties.get("batchFiles");
		this.financeCubeId = financeCubeId;
	}
	

	
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * Stores the Date reference as passed; java.util.Date is mutable, so later changes to that
	 * object show through getLastModifiedDate.
	 */
	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBatchName() {
		return batchName;
	}

	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}

	public String getBatchDescription() {
		return batchDescription;
	}

	public void setBatchDescription(String batchDescription) {
		this.batchDescription = batchDescription;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getFinanceCubeId() {
		return financeCubeId;
	}

	public void setFinanceCubeId(Long financeCubeId) {
		this.financeCubeId = financeCubeId;
	}

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}



	public String getLedgerUploadFname() {
		return ledgerUploadFname;
	}

	public void setLedgerUploadFname(String ledgerUploadFname) {
		this.ledgerUploadFname = ledgerUploadFname;
	}

	public String getBudgetUploadFname() {
		return budgetUploadFname;
	}

	public void setBudgetUploadFname(String budgetUploadFname) {
		this.budgetUploadFname = budgetUploadFname;
	}

	public String getPeriodUploadFname() {
		return periodUploadFname;
	}

	public void setPeriodUploadFname(String periodUploadFname) {
		this.periodUploadFname = periodUploadFname;
	}

	public String getSegmentUploadFname() {
		return segmentUploadFname;
	}

	public void setSegmentUploadFname(String segmentUploadFname) {
		this.segmentUploadFname = segmentUploadFname;
	}

	public String getSegmentValuesUploadFname() {
		return segmentValuesUploadFname;
	}

	public void setSegmentValuesUploadFname(String segmentValuesUploadFname) {
		this.segmentValuesUploadFname = segmentValuesUploadFname;
	}

	public String getBudgetVersionsUploadFname() {
		return budgetVersionsUploadFname;
	}

	public void setBudgetVersionsUploadFname(String budgetVersionsUploadFname) {
		this.budgetVersionsUploadFname = budgetVersionsUploadFname;
	}

	public String getCurrencyUploadFname() {
		return currencyUploadFname;
	}

	public void setCurrencyUploadFname(String currencyUploadFname) {
		this.currencyUploadFname = currencyUploadFname;
	}

	public String getJournalSourcesUploadFname() {
		return journalSourcesUploadFname;
	}

	public void setJournalSourcesUploadFname(String journalSourcesUploadFname) {
		this.journalSourcesUploadFname = journalSourcesUploadFname;
	}

	public String getJournalCategoriesUploadFname() {
		return journalCategoriesUploadFname;
	}

	public void setJournalCategoriesUploadFname(String journalCategoriesUploadFname) {
		this.journalCategoriesUploadFname = journalCategoriesUploadFname;
	}

	public String getEncumbrancesUploadFname() {
		return encumbrancesUploadFname;
	}

	public void setEncumbrancesUploadFname(String encumbrancesUploadFname) {
		this.encumbrancesUploadFname = encumbrancesUploadFname;
	}

	public String getSegmentRulesUploadFname() {
		return segmentRulesUploadFname;
	}

	public void setSegmentRulesUploadFname(String segmentRulesUploadFname) {
		this.segmentRulesUploadFname = segmentRulesUploadFname;
	}

	public String getSegmentHierarchyUploadFname() {
		return segmentHierarchyUploadFname;
	}

	public void setSegmentHierarchyUploadFname(String segmentHierarchyUploadFname) {
		this.segmentHierarchyUploadFname = segmentHierarchyUploadFname;
	}

	public String getRoleLedgerUploadFname() {
		return roleLedgerUploadFname;
	}

	public void setRoleLedgerUploadFname(String roleLedgerUploadFname) {
		this.roleLedgerUploadFname = roleLedgerUploadFname;
	}

	public String getCodeCombinationsUploadFname() {
		return codeCombinationsUploadFname;
	}

	public void setCodeCombinationsUploadFname(String codeCombinationsUploadFname) {
		this.codeCombinationsUploadFname = codeCombinationsUploadFname;
	}

	public String getBalancesUploadFname() {
		return balancesUploadFname;
	}

	public void setBalancesUploadFname(String balancesUploadFname) {
		this.balancesUploadFname = balancesUploadFname;
	}

	/**
	 * Returns the wrapper as stored, so a caller unboxing it to boolean gets a
	 * NullPointerException when it was never set.
	 */
	public Boolean getClearBatch() {
		return clearBatch;
	}

	public void setClearBatch(Boolean clearBatch) {
		this.clearBatch = clearBatch;
	}
	
	
}
