/*
 * Saves finance cube batches. saveCubeBatch creates or updates the batch record, copies uploaded
 * dimension files into a folder named after the batch id, registers an audit event, and then
 * writes a row for the batch into the cube's extract history table. The map built by
 * getUploadedFileMap is stored on the batch as its "batchFiles" property and also decides which
 * files are copied. recordBatchHistory later reads that stored property back to choose the load
 * type. The steps must run in this order, because the folder path and the history row both need
 * the id assigned by the save. fetchCubeBatches is a plain lookup by cube id.
 */
package com.mivirel.reporting.cpm.service.impl;

import com.mivirel.reporting.cpm.cube.ICubeDataSourceManager;
import com.mivirel.reporting.cpm.cube.impl.CubeJdbcDatasourceManager;
import com.mivirel.reporting.cpm.dto.CubeBatchDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.entity.FinanceCubeBatch;
import com.mivirel.reporting.cpm.enums.CubeDimensionEnum;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;
import com.mivirel.reporting.cpm.exception.FinanceCubeBatchException;
import com.mivirel.reporting.cpm.helper.CpmHelper;
import com.mivirel.reporting.cpm.repository.FinanceCubeBatchRepository;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.IFinanceCubeBatchService;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.FinanceCubeBatchAuditTranslator;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose collaborators are all field-injected; it keeps no per-call state, and
 * each call builds its own maps, files and data source manager.
 */
@Service
public class FinanceCubeBatchService extends AbstractCpmService implements IFinanceCubeBatchService{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceCubeBatchService.class);
	
	@Autowired
	private FinanceCubeRepository financeCubeRepository;
	
	@Autowired
	private FinanceCubeBatchRepository financeCubeBatchRepository;
	
	/**
	 * Gives the root folder under which each batch gets its own subfolder.
	 */
	@Autowired
	private ReportingProperties	reportingProperties;
	
	/**
	 * Supplies the JDBC data source of a cube's own database, which the extract history writes
	 * use.
	 */
	@Autowired
	private CpmHelper cpmHelper;
	
	/**
	 * Consulted only for batches whose name carries a process id, to take the history start time
	 * from that process.
	 */
	@Autowired
	private ProcessService processService;
	
	/**
	 * Receives one audit builder per save, and only after every uploaded file has been written.
	 */
	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;
	
	

	/**
	 * Replaces this batch's row in the cube's extract history table: it deletes any row with the
	 * batch id, then inserts one with the load type, start time and current user. The batch must
	 * already be saved with its "batchFiles" property, because it is reloaded by id here. Since
	 * the delete runs first, saving the same batch again leaves one row rather than two.
	 */
	private void recordBatchHistory(CubeBatchDto cubeBatchDto, Long batchId) throws FinanceCubeBatchException, CubeDataSourceManagerException {
		LOGGER.info("recordBatchHistory starts");
		ICubeDataSourceManager cubeDataSourceManager = null;
		Long financeCubeId = cubeBatchDto.getFinanceCubeId();
		FinanceCube financeCube = financeCubeRepository.getOne(financeCubeId);
		DataSource ds;
		try {
			// Connection pool failures are wrapped, so callers only ever see
			// FinanceCubeBatchException from this step.
			ds = cpmHelper.getCubeDataSource(financeCube);
		} catch (OrbitConnectionPoolCreationException e) {
			throw new FinanceCubeBatchException("Error while getting finance cube datasource connection pool", e);
		}
		cubeDataSourceManager = new CubeJdbcDatasourceManager(ds);
		
		/* The EXTRACTHISTORY placeholder in the queries is replaced with the
		 * extract history table configured for the cube */
		
		Map<String, String> cubeDimensionsMap = (Map<String, String>) financeCube.getProperty("cubeDimensions");
		// The cube's "cubeDimensions" property must map the EXTRACTHISTORY key to a table name;
		// that name is substituted into both queries below.
		String extractTableName = cubeDimensionsMap.get(CubeDimensionEnum.EXTRACTHISTORY.toString());
		String extractLoadQuery = " INSERT INTO EXTRACTHISTORY(batch_id, load_type, created_date, created_by) VALUES (?,? ,?, ?)";
		String deleteQuery = "DELETE FROM EXTRACTHISTORY WHERE batch_id = ?"; 
		LOGGER.info("extract history table name : {}", extractTableName);
		LOGGER.debug("extract history load query : {}", extractLoadQuery);
		// Both queries are rewritten with the same table name. The log line before this shows the
		// query still holding the placeholder, and the one after shows it resolved.
		extractLoadQuery = extractLoadQuery.replaceAll(CubeDimensionEnum.EXTRACTHISTORY.toString(), extractTableName);
		deleteQuery = deleteQuery.replaceAll(CubeDimensionEnum.EXTRACTHISTORY.toString(), extractTableName);
		LOGGER.debug("extract history load query, with table name : {}", extractLoadQuery);
		
		// Default load type when the batch has neither a balances file nor a code combinations
		// file.
		String loadType = "SETUP";
		
		FinanceCubeBatch financeCubeBatch = financeCubeBatchRepository.getOne(batchId);
		// Reads the map stored by saveCubeBatch, whose keys are dimension names; the lookups here
		// use toString() of the enum constants.
		Map<String, String> batchFiles = (Map<String, String>) financeCubeBatch.getProperty("batchFiles");
		if(batchFiles.get(CubeDimensionEnum.BALANCES.toString())!=null || 
				batchFiles.get(CubeDimensionEnum.CODECOMBINATIONS.toString()) != null) {
			loadType = "BALANCE";
		}
		
		String batchName = cubeBatchDto.getBatchName();
		OffsetDateTime startDate = null;
		
		// A batch named with "Oracle_Fusion_" is tied to a scheduled process whose id is the text
		// after the last underscore. For example, "Oracle_Fusion_Load_42" yields "42", and process
		// 42's start time, taken as UTC, becomes the history date. That suffix must parse as a
		// Long, or Long.valueOf throws NumberFormatException.
		if(batchName!=null && batchName.indexOf("Oracle_Fusion_")>=0) {
			batchName = batchName.substring(batchName.lastIndexOf("_") + 1);
			Long processId = Long.valueOf(batchName);
			com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
			startDate = process.getStartTime().toInstant().atOffset(ZoneOffset.UTC);
		}
		else {
			// Every other batch, including one with no name, records the current UTC time.
			startDate = OffsetDateTime.now(ZoneOffset.UTC);
		}
		
		// One list is reused for both statements; each Object[] holds the bind values for one
		// execution.
		List<Object[]> argsList = new ArrayList<>();
		
		Object[] params = new Object[] { batchId};
		argsList.add(params);
		
		/* delete batch entry from history table*/
		cubeDataSourceManager.executeDML(deleteQuery, argsList);
		
		// Cleared so the insert receives only its own four values and not the batch id row left
		// over from the delete.
		argsList.clear();
		// The order matches the insert's columns: batch_id, load_type, created_date, created_by.
		// toLocalDateTime drops the offset, so the stored value is the UTC wall clock time.
		Object[] colValues = new Object[] { batchId, loadType, startDate.toLocalDateTime(), getLoggedInUserLogin()};
		argsList.add(colValues);
		
		/* insert batch entry into history table*/
		cubeDataSourceManager.executeDML(extractLoadQuery, argsList);
		LOGGER.info("recordBatchHistory ends");
	}

	/**
	 * Creates a batch when the DTO has no id; otherwise it loads the existing batch and keeps a
	 * copy of its prior state for the audit record. Every save resets the status to "UNPROCESSED"
	 * and replaces the batchFiles property with the names from this request, so names from an
	 * earlier save are not carried over. Returns the id assigned or kept by the repository.
	 */
	@Override
	public Long saveCubeBatch(CubeBatchDto cubeBatchDto) throws FinanceCubeBatchException {
		
		FinanceCubeBatch cubeBatch = null, oldBatch = null;
		Map<String, String> uploadFileMap = null;
		if(cubeBatchDto.getId()==null) {
			cubeBatch = new FinanceCubeBatch();
		}
		else {
			cubeBatch = financeCubeBatchRepository.getOne(cubeBatchDto.getId());
			// The copy must be taken before any setter runs, so the audit translator can compare
			// old and new values.
			oldBatch = new FinanceCubeBatch(cubeBatch);
		}
		
		cubeBatch.setName(new LocalizedString("en", cubeBatchDto.getBatchName()));
		cubeBatch.setDescription(new LocalizedString("en", cubeBatchDto.getBatchDescription()));
		cubeBatch.setStatus("UNPROCESSED");

		// A null clear flag counts as false; the entity stores the flag as 1 or 0.
		cubeBatch.setClearBatch(cubeBatchDto.getClearBatch() != null && cubeBatchDto.getClearBatch() ? 1 : 0);
		
		FinanceCube financeCube = financeCubeRepository.getOne(cubeBatchDto.getFinanceCubeId());
		cubeBatch.setFinanceCube(financeCube);
		
		uploadFileMap = getUploadedFileMap(cubeBatchDto);
		cubeBatch.setProperty("batchFiles", uploadFileMap);
		// The batch is saved first because its id names the folder the files go into.
		financeCubeBatchRepository.save(cubeBatch);
		
		Long batchId = cubeBatch.getId();
		LOGGER.info("Cube batch Id : {}", batchId);
		String repoLocation = reportingProperties.getCPMRepositoryLocation();
		LOGGER.info("CPM repository Location : {}", repoLocation);
		// For example, with repository location "/repo", id 17 and "/" as the separator, the batch
		// folder is "/repo/17".
		String batchPath = repoLocation + File.separator + batchId;
		LOGGER.info("Batch path : {}", batchPath);
		File batchFolder = new File(batchPath);
		// mkdir creates only the final folder, so the repository location itself must already
		// exist. A folder left by an earlier save of the same batch is reused.
		if(!batchFolder.exists()) {
			batchFolder.mkdir();
		}

		
		try {
			String filePath = null;
			File destFile = null;
			// The loop walks the stored names, not the uploads, so a dimension named only through
			// its file name field has no upload part and writes nothing here. Keys are
			// CubeDimensionEnum constant names as put by getUploadedFileMap; any other key falls
			// to default and is ignored.
			for(Map.Entry<String, String> row : uploadFileMap.entrySet()) {
				switch(row.getKey()) {
				case "LEDGERS":
					if(cubeBatchDto.getLedgerUpload()!=null && !cubeBatchDto.getLedgerUpload().isEmpty()) {
						// Each case joins the stored file name onto the batch folder and passes it
						// through resolveBatchFile before writing. A name that resolves outside
						// the folder stops the whole save with an IOException.
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getLedgerUpload().transferTo(destFile);
					}
					break;
				case "PERIODS":
					if(cubeBatchDto.getPeriodUpload()!=null && !cubeBatchDto.getPeriodUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getPeriodUpload().transferTo(destFile);
					}
					break;
				case "SEGMENTS":
					if(cubeBatchDto.getSegmentUpload()!=null && !cubeBatchDto.getSegmentUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getSegmentUpload().transferTo(destFile);
					}
					break;
				case "SEGMENTVALUES":
					if(cubeBatchDto.getSegmentValuesUpload()!=null && !cubeBatchDto.getSegmentValuesUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getSegmentValuesUpload().transferTo(destFile);
					}
					break;
				case "BUDGETS":
					if(cubeBatchDto.getBudgetUpload()!=null && !cubeBatchDto.getBudgetUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getBudgetUpload().transferTo(destFile);
					}
					break;
				case "BUDGETVERSIONS":
					if(cubeBatchDto.getBudgetVersionsUpload()!=null && !cubeBatchDto.getBudgetVersionsUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getBudgetVersionsUpload().transferTo(destFile);
					}
					break;
				case "CURRENCIES":
					if(cubeBatchDto.getCurrencyUpload()!=null && !cubeBatchDto.getCurrencyUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getCurrencyUpload().transferTo(destFile);
					}
					break;
				case "JOURNALSOURCES":
					if(cubeBatchDto.getJournalSourcesUpload()!=null && !cubeBatchDto.getJournalSourcesUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getJournalSourcesUpload().transferTo(destFile);
					}
					break;
				case "JOURNALCATEGORIES":
					if(cubeBatchDto.getJournalCategoriesUpload()!=null && !cubeBatchDto.getJournalCategoriesUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getJournalCategoriesUpload().transferTo(destFile);
					}
					break;
				case "ENCUMBRANCES":
					if(cubeBatchDto.getEncumbrancesUpload()!=null && !cubeBatchDto.getEncumbrancesUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getEncumbrancesUpload().transferTo(destFile);
					}
					break;
				case "SEGMENTVALUERULES":
					if(cubeBatchDto.getSegmentRulesUpload()!=null && !cubeBatchDto.getSegmentRulesUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getSegmentRulesUpload().transferTo(destFile);
					}
					break;
				case "SEGMENTVALHIERS":
					if(cubeBatchDto.getSegmentHierarchyUpload()!=null && !cubeBatchDto.getSegmentHierarchyUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getSegmentHierarchyUpload().transferTo(destFile);
					}
					break;
				case "ROLELEDGERASS":
					if(cubeBatchDto.getRoleLedgerUpload()!=null && !cubeBatchDto.getRoleLedgerUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getRoleLedgerUpload().transferTo(destFile);
					}
					break;
				case "CODECOMBINATIONS":
					if(cubeBatchDto.getCodeCombinationsUpload()!=null && !cubeBatchDto.getCodeCombinationsUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getCodeCombinationsUpload().transferTo(destFile);
					}
					break;
				case "BALANCES":
					if(cubeBatchDto.getBalancesUpload()!=null && !cubeBatchDto.getBalancesUpload().isEmpty()) {
						filePath = batchPath + File.separator + row.getValue();
						destFile = resolveBatchFile(batchFolder, filePath);
						cubeBatchDto.getBalancesUpload().transferTo(destFile);
					}
					break;
				default:
					break;
				
				}
			}
			
			// The audit event is built only after all files are written. An IOException from any
			// transfer skips both the audit and the history step, even though save has already
			// been called.
			EventContext eventContext = null;
			// A null previous copy means the batch was new, which gives an INSERT record;
			// otherwise an UPDATE record carries the old state.
			if(oldBatch==null) {
				eventContext = new FinanceCubeBatchAuditTranslator(cubeBatch, oldBatch, AuditActionType.FINANCECUBE_BATCH,
						"Cube Batch Created", AuditChangeType.INSERT).getContext();	
			}
			else {
				eventContext = new FinanceCubeBatchAuditTranslator(cubeBatch, oldBatch, AuditActionType.FINANCECUBE_BATCH,
						"Cube Batch Updated", AuditChangeType.UPDATE).getContext();	
			}
			AuditEventBuilder builder = new AuditEventBuilder(eventContext);
			auditEventRegister.register(builder);
		} catch (IOException e) {
			// Failures from path checks and from file transfers are wrapped under one message.
			throw new FinanceCubeBatchException("Error while uploading file to Repository", e);
		}
		
		try {
			// Runs last, after the files and the audit, and needs the saved batch id. History
			// errors are wrapped the same way as upload errors.
			recordBatchHistory(cubeBatchDto, batchId);
		} catch (CubeDataSourceManagerException e) {
			throw new FinanceCubeBatchException("Error while recording history ", e);
		}
		
		return batchId;
	}
	
	/**
	 * Canonicalizes both paths, which resolves "." and ".." segments and symbolic links, and
	 * accepts the file only if its path lies strictly inside the batch folder. With folder
	 * "/repo/17", "/repo/17/ledgers.csv" passes, "/repo/17/../18/x.csv" resolves to
	 * "/repo/18/x.csv" and is rejected, and "/repo/17/." resolves to the folder itself and is also
	 * rejected. The unresolved File is returned for the caller to write to.
	 */
	private File resolveBatchFile(File batchFolder, String filePath) throws IOException {
		File destFile = new File(filePath);
		java.nio.file.Path folderPath = batchFolder.getCanonicalFile().toPath();
		java.nio.file.Path destPath = destFile.getCanonicalFile().toPath();
		// Path.startsWith compares whole name elements, so "/repo/170" does not count as inside
		// "/repo/17".
		if(!destPath.startsWith(folderPath) || destPath.equals(folderPath)) {
			throw new IOException("File path is outside the batch folder : " + filePath);
		}
		return destFile;
	}
	
	/**
	 * Builds the dimension-to-file-name map in two passes: first from the DTO's file name fields,
	 * then from the original names of the non-empty upload parts. A later put on the same key
	 * wins, so when both are present the upload's own name replaces the name field. For example, a
	 * name field of "a.csv" and an upload named "b.csv" leave "b.csv". Empty or null names are
	 * skipped, and an empty result gives a batch with no files.
	 */
	private Map<String, String> getUploadedFileMap(CubeBatchDto cubeBatchDto){
		
		Map<String, String> filesMap = new HashMap<String, String>();
		if(cubeBatchDto.getLedgerUploadFname()!=null && !cubeBatchDto.getLedgerUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.LEDGERS.name(), cubeBatchDto.getLedgerUploadFname());	
		}
		if(cubeBatchDto.getPeriodUploadFname()!=null && !cubeBatchDto.getPeriodUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.PERIODS.name(), cubeBatchDto.getPeriodUploadFname());	
		}
		if(cubeBatchDto.getSegmentUploadFname()!=null && !cubeBatchDto.getSegmentUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.SEGMENTS.name(), cubeBatchDto.getSegmentUploadFname());	
		}
		if(cubeBatchDto.getSegmentValuesUploadFname()!=null && !cubeBatchDto.getSegmentValuesUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.SEGMENTVALUES.name(), cubeBatchDto.getSegmentValuesUploadFname());	
		}
		if(cubeBatchDto.getBudgetUploadFname()!=null && !cubeBatchDto.getBudgetUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.BUDGETS.name(), cubeBatchDto.getBudgetUploadFname());	
		}
		if(cubeBatchDto.getBudgetVersionsUploadFname()!=null && !cubeBatchDto.getBudgetVersionsUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.BUDGETVERSIONS.name(), cubeBatchDto.getBudgetVersionsUploadFname());	
		}
		if(cubeBatchDto.getCurrencyUploadFname()!=null && !cubeBatchDto.getCurrencyUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.CURRENCIES.name(), cubeBatchDto.getCurrencyUploadFname());	
		}
		if(cubeBatchDto.getJournalSourcesUploadFname()!=null && !cubeBatchDto.getJournalSourcesUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.JOURNALSOURCES.name(), cubeBatchDto.getJournalSourcesUploadFname());	
		}
		if(cubeBatchDto.getJournalCategoriesUploadFname()!=null && !cubeBatchDto.getJournalCategoriesUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.JOURNALCATEGORIES.name(), cubeBatchDto.getJournalCategoriesUploadFname());	
		}
		if(cubeBatchDto.getEncumbrancesUploadFname()!=null && !cubeBatchDto.getEncumbrancesUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.ENCUMBRANCES.name(), cubeBatchDto.getEncumbrancesUploadFname());	
		}
		if(cubeBatchDto.getSegmentRulesUploadFname()!=null && !cubeBatchDto.getSegmentRulesUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.SEGMENTVALUERULES.name(), cubeBatchDto.getSegmentRulesUploadFname());	
		}
		if(cubeBatchDto.getSegmentHierarchyUploadFname()!=null && !cubeBatchDto.getSegmentHierarchyUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.SEGMENTVALHIERS.name(), cubeBatchDto.getSegmentHierarchyUploadFname());	
		}
		if(cubeBatchDto.getRoleLedgerUploadFname()!=null && !cubeBatchDto.getRoleLedgerUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.ROLELEDGERASS.name(), cubeBatchDto.getRoleLedgerUploadFname());	
		}
		if(cubeBatchDto.getCodeCombinationsUploadFname()!=null && !cubeBatchDto.getCodeCombinationsUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.CODECOMBINATIONS.name(), cubeBatchDto.getCodeCombinationsUploadFname());	
		}
		if(cubeBatchDto.getBalancesUploadFname()!=null && !cubeBatchDto.getBalancesUploadFname().isEmpty()) {
			filesMap.put(CubeDimensionEnum.BALANCES.name(), cubeBatchDto.getBalancesUploadFname());	
		}
		
		
		// In the second pass, an upload part counts only if it is present, non-empty and carries
		// an original file name.
		if(cubeBatchDto.getLedgerUpload()!=null && !cubeBatchDto.getLedgerUpload().isEmpty() && cubeBatchDto.getLedgerUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.LEDGERS.name(), cubeBatchDto.getLedgerUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getPeriodUpload()!=null && !cubeBatchDto.getPeriodUpload().isEmpty() && cubeBatchDto.getPeriodUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.PERIODS.name(), cubeBatchDto.getPeriodUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getSegmentUpload()!=null && !cubeBatchDto.getSegmentUpload().isEmpty() && cubeBatchDto.getSegmentUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.SEGMENTS.name(), cubeBatchDto.getSegmentUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getSegmentValuesUpload()!=null && !cubeBatchDto.getSegmentValuesUpload().isEmpty() && cubeBatchDto.getSegmentValuesUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.SEGMENTVALUES.name(), cubeBatchDto.getSegmentValuesUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getBudgetUpload()!=null && !cubeBatchDto.getBudgetUpload().isEmpty() && cubeBatchDto.getBudgetUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.BUDGETS.name(), cubeBatchDto.getBudgetUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getBudgetVersionsUpload()!=null && !cubeBatchDto.getBudgetVersionsUpload().isEmpty() && cubeBatchDto.getBudgetVersionsUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.BUDGETVERSIONS.name(), cubeBatchDto.getBudgetVersionsUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getCurrencyUpload()!=null && !cubeBatchDto.getCurrencyUpload().isEmpty() && cubeBatchDto.getCurrencyUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.CURRENCIES.name(), cubeBatchDto.getCurrencyUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getJournalSourcesUpload()!=null && !cubeBatchDto.getJournalSourcesUpload().isEmpty() && cubeBatchDto.getJournalSourcesUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.JOURNALSOURCES.name(), cubeBatchDto.getJournalSourcesUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getJournalCategoriesUpload()!=null && !cubeBatchDto.getJournalCategoriesUpload().isEmpty() && cubeBatchDto.getJournalCategoriesUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.JOURNALCATEGORIES.name(), cubeBatchDto.getJournalCategoriesUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getEncumbrancesUpload()!=null && !cubeBatchDto.getEncumbrancesUpload().isEmpty() && cubeBatchDto.getEncumbrancesUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.ENCUMBRANCES.name(), cubeBatchDto.getEncumbrancesUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getSegmentRulesUpload()!=null && !cubeBatchDto.getSegmentRulesUpload().isEmpty() && cubeBatchDto.getSegmentRulesUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.SEGMENTVALUERULES.name(), cubeBatchDto.getSegmentRulesUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getSegmentHierarchyUpload()!=null && !cubeBatchDto.getSegmentHierarchyUpload().isEmpty() && cubeBatchDto.getSegmentHierarchyUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.SEGMENTVALHIERS.name(), cubeBatchDto.getSegmentHierarchyUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getRoleLedgerUpload()!=null && !cubeBatchDto.getRoleLedgerUpload().isEmpty() && cubeBatchDto.getRoleLedgerUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.ROLELEDGERASS.name(), cubeBatchDto.getRoleLedgerUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getCodeCombinationsUpload()!=null && !cubeBatchDto.getCodeCombinationsUpload().isEmpty() && cubeBatchDto.getCodeCombinationsUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.CODECOMBINATIONS.name(), cubeBatchDto.getCodeCombinationsUpload().getOriginalFilename());	
		}
		if(cubeBatchDto.getBalancesUpload()!=null && !cubeBatchDto.getBalancesUpload().isEmpty() && cubeBatchDto.getBalancesUpload().getOriginalFilename()!=null) {
			filesMap.put(CubeDimensionEnum.BALANCES.name(), cubeBatchDto.getBalancesUpload().getOriginalFilename());	
		}
		
		return filesMap;
	}
	

	@Override
	public List<CubeBatchDto> fetchCubeBatches(Long financeCubeId) throws FinanceCubeBatchException {
		// Returns whatever the repository query yields for the cube id; no mapping or checks are
		// done here.
		return financeCubeBatchRepository.findAllByFinanceCubeId(financeCubeId);
	}

}
