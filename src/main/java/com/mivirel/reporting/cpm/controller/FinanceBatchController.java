/*
 * Serves the finance cube batch screens through Ext Direct methods plus two plain Spring MVC
 * endpoints: saving a batch from a form, listing a cube's batches, loading one batch into a form,
 * toggling its status and downloading a stored dimension file. Before a save, MetaObjectService
 * checks the batch name for duplicates, and the batch service is called only if it reports none. A
 * status change is written to the repository, and then an audit event comparing the old and new
 * batch is registered. A download looks up a stored file name in the batch's batchFiles property
 * and reads that file from a per-batch folder under the CPM repository location.
 */
package com.mivirel.reporting.cpm.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.cpm.dto.CubeBatchDto;
import com.mivirel.reporting.cpm.entity.FinanceCubeBatch;
import com.mivirel.reporting.cpm.exception.FinanceCubeBatchException;
import com.mivirel.reporting.cpm.repository.FinanceCubeBatchRepository;
import com.mivirel.reporting.cpm.service.IFinanceCubeBatchService;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.FinanceCubeBatchAuditTranslator;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The bean is named explicitly; the inherited helpers supply the login used in the fetch logs.
 */
@Controller("FinanceBatchController")
public class FinanceBatchController extends AbstractCpmController {

	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceBatchController.class);
	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private IFinanceCubeBatchService financeCubeBatchService;

	@Autowired
	private FinanceCubeBatchRepository financeCubeBatchRepository;

	@Autowired
	private ReportingProperties reportingProperties;

	/**
	 * Plain POST form endpoint; the Ext Direct overload below runs the same steps, so a change to
	 * the save rules has to be made in both.
	 */
	@PostMapping(value = "/web/secure/saveFinanceBatch" )
	@ResponseBody
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).FINANCE_CUBE)")
	public ExtDirectFormPostResult saveFinanceBatch(@ModelAttribute @Valid CubeBatchDto cubeBatchDto, BindingResult result, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {
        LOGGER.info("Begins saveFinanceBatch");
		if (result.hasErrors()) 
		{
			// Validation errors go back as field errors in the form result, and the service is
			// never called.
			return new ExtDirectFormPostResult(result);
		}

		ExtDirectFormPostResult formResult = new ExtDirectFormPostResult();

		Long batchId = cubeBatchDto.getId();

		// The DTO id is passed along with the name; when the check reports a match, the form fails
		// with a message and the service is never called.
		if (metaObjectService.isNameExists(batchId, cubeBatchDto.getBatchName(),MetaObjectType.FINANCE_CUBE_BATCH.getCode(), null) ) {
			formResult.addResultProperty("message", "Finance Cube Batch exists with " +cubeBatchDto.getBatchName()+ " name, Please enter different name.");
			formResult.addResultProperty("failure", true);
			formResult.setSuccess(false);
			return formResult;
		}

		try {
			// On success, batchId is replaced by the id the service returns, and the client
			// receives it under the batchId key.
			batchId = financeCubeBatchService.saveCubeBatch(cubeBatchDto);
			formResult.addResultProperty("batchId", batchId);
			formResult.setSuccess(true);
		} catch (FinanceCubeBatchException e) {
			// Service failures are logged by message only and reported in the same failure shape
			// as a duplicate name.
			LOGGER.error("Error while saving finance Cube Batch : {}", e.getMessage());
			formResult.addResultProperty("message", e.getMessage());
			formResult.addResultProperty("failure", true);
			formResult.setSuccess(false);
		}

		return formResult;
	}


	/**
	 * Ext Direct FORM_POST version of the save above, without the servlet request and response
	 * parameters.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).FINANCE_CUBE)")
	public ExtDirectFormPostResult saveFinanceBatch(@Valid CubeBatchDto cubeBatchDto, BindingResult result) {
		LOGGER.info("Begins saveFinanceBatch");
		if (result.hasErrors()) {
			return new ExtDirectFormPostResult(result);
		}

		ExtDirectFormPostResult formResult = new ExtDirectFormPostResult();

		Long batchId = cubeBatchDto.getId();

		if (metaObjectService.isNameExists(batchId, cubeBatchDto.getBatchName(),MetaObjectType.FINANCE_CUBE_BATCH.getCode(), null) ) {
			formResult.addResultProperty("message", "Finance Cube Batch exists with " +cubeBatchDto.getBatchName()+ " name, Please enter different name.");
			formResult.addResultProperty("failure", true);
			formResult.setSuccess(false);
			return formResult;
		}

		try {
			batchId = financeCubeBatchService.saveCubeBatch(cubeBatchDto);
			formResult.addResultProperty("batchId", batchId);
			formResult.setSuccess(true);
		} catch (FinanceCubeBatchException e) {
			LOGGER.error("Error while saving finance Cube Batch : {}", e.getMessage());
			formResult.addResultProperty("message", e.getMessage());
			formResult.addResultProperty("failure", true);
			formResult.setSuccess(false);
		}

		return formResult;
	}

	/**
	 * On a service failure, the store result is returned with success false and a null list rather
	 * than throwing.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<CubeBatchDto> fetchAllBatches(@RequestParam("financeCubeId") Long financeCubeId) {
		List<CubeBatchDto> batchList = null;
		try {
			LOGGER.info("Fetching finance cube batches for the logged in user : {}",getLoggedInUserLogin());
			batchList = financeCubeBatchService.fetchCubeBatches(financeCubeId);
		} catch (FinanceCubeBatchException e) {
			LOGGER.error("Error while fetching finance cube batches : {}", e.getMessage());
			ExtDirectStoreResult<CubeBatchDto> failedResult = new ExtDirectStoreResult<>(batchList);
			failedResult.setSuccess(Boolean.FALSE);
			return failedResult;
		}

		return new ExtDirectStoreResult<>(batchList);
	}
	
	/**
	 * Reads straight from the repository, with no service layer or exception handling, so
	 * repository errors propagate to the Ext Direct caller.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<CubeBatchDto> fetchAllBatchesByStatus(@RequestParam("financeCubeId") Long financeCubeId,   @RequestParam("status")String status) {
		List<CubeBatchDto> batchList = null;
		
		LOGGER.info("Fetching finance cube batches for the logged in user : {}",getLoggedInUserLogin());
		LOGGER.info(" Input parmas status: {}, financeCubeId : {}",status,financeCubeId);
		
		batchList = financeCubeBatchRepository.findAllByStatusAndFinanceCubeId(financeCubeId, status);
		return new ExtDirectStoreResult<>(batchList);
	}

	@ExtDirectMethod(ExtDirectMethodType.FORM_LOAD)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).FINANCE_CUBE)")
	public CubeBatchDto loadFinanceCubeBatch(@RequestParam("batchId") Long batchId) {

		// getOne returns a JPA reference; an unknown id fails with EntityNotFoundException on the
		// first field access, not on this line.
		FinanceCubeBatch  financeCubeBatch = financeCubeBatchRepository.getOne(batchId);
		
		CubeBatchDto cubeBatchDto = new CubeBatchDto();
		cubeBatchDto.setId(financeCubeBatch.getId());
		cubeBatchDto.setFinanceCubeId(financeCubeBatch.getFinanceCube().getId());
		// Name and description are kept in the batch's properties map as LocalizedString; an
		// absent key leaves the DTO field null, otherwise the default-locale text is used.
		cubeBatchDto.setBatchName(financeCubeBatch.getProperties().get("name")!=null?((LocalizedString)financeCubeBatch.getProperties().get("name")).getDefaultLocaleString():null);
		cubeBatchDto.setBatchDescription(financeCubeBatch.getProperties().get("description")!=null?((LocalizedString)financeCubeBatch.getProperties().get("description")).getDefaultLocaleString():null);
		// clearBatch is stored as a number: 1 becomes true, and any other value becomes false.
		cubeBatchDto.setClearBatch(financeCubeBatch.getClearBatch().intValue()==1);

		return cubeBatchDto;
	}
	
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).FINANCE_CUBE)")
	public Map<String,String> changeBatchStatus(Long batchId) {
		
		LOGGER.info("change batch status for batch id : {}",batchId);
		Map<String,String> result = new HashMap<String,String>(); 
		String status =null;
		
		FinanceCubeBatch  financeCubeBatch = financeCubeBatchRepository.getOne(batchId);
		// The copy is taken before the status changes, so the audit translator can compare the old
		// and new values.
		FinanceCubeBatch  oldCubeBatch = new FinanceCubeBatch (financeCubeBatch);
		status= financeCubeBatch.getStatus();
		// Toggle: UNPROCESSED becomes SKIPPED, and any other status, including SKIPPED or null,
		// becomes UNPROCESSED.
		status= "UNPROCESSED".equals(status)?"SKIPPED":"UNPROCESSED";
		financeCubeBatch.setStatus(status);
		// The change is saved first; the audit event is then built from the saved entity and the
		// earlier copy.
		financeCubeBatchRepository.save(financeCubeBatch);
		
		EventContext eventContext = new FinanceCubeBatchAuditTranslator(financeCubeBatch, oldCubeBatch, AuditActionType.FINANCECUBE_BATCH, "Cube Batch Updated", AuditChangeType.UPDATE).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(eventContext);
		// auditEventRegister is inherited from AbstractController.
		auditEventRegister.register(builder);
		
		// The returned map reports the new status and the batch id as strings.
		result.put("status", "success");
		result.put("batchStatus", status);
		result.put("id", String.valueOf(financeCubeBatch.getId()));
		result.put("msg", "Batch status changed");
		return result;
	} 
	/**
	 * Sends one stored file of a batch, chosen by dimension name; a missing entry, a missing file
	 * and read errors all surface as FinanceCubeBatchException.
	 */
	@GetMapping(value = "/web/secure/DownloadDimensionFile")
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).FINANCE_CUBE)")
	public void downloadDimensionFileOfBatch(
			@RequestParam(value="batchId", required=true) Long batchId,
			@RequestParam(value="dimensionName", required=true) String dimensionName, 
			HttpServletResponse response) throws FinanceCubeBatchException {
		FinanceCubeBatch  financeCubeBatch = financeCubeBatchRepository.getOne(batchId);
		// batchFiles maps a dimension name to a stored file name; when there is no map, or no
		// entry for dimensionName, control goes to the else branch below.
		Map<String, String> uploadFileMap = (Map<String, String>) financeCubeBatch.getProperty("batchFiles");
		if(uploadFileMap != null && uploadFileMap.get(dimensionName) != null) {
			String fileName = uploadFileMap.get(dimensionName);
			LOGGER.info("File to be downloaded : {}",fileName);
			String repoLocation = this.reportingProperties.getCPMRepositoryLocation();
			LOGGER.info("CPM repository Location : {}",repoLocation);
			// Files sit in a folder named after the batch id; for example, repository /data/cpm
			// and batch 42 give /data/cpm/42.
			String batchPath = repoLocation + File.separator + batchId;
			LOGGER.info("Batch path : {}",batchPath);
			try(FileInputStream fis = new FileInputStream(resolveBatchFile(batchPath, fileName))) {
				// The buffer is sized from available() and filled by a single read; bRead is only
				// logged, and the whole file is held in memory before it is written to the
				// response.
				byte[] fileBytes = new byte[fis.available()];
				int bRead = fis.read(fileBytes);
				
				LOGGER.debug("Bytes read = {}", bRead);
				
				// The disposition is inline with the stored file name, and the octet-stream type
				// leaves interpretation to the client.
				response.setHeader("Content-Disposition", "inline;filename=\""+fileName+"\"");
				response.setContentType("application/octet-stream");
				
				response.getOutputStream().write(fileBytes);
			} catch (FileNotFoundException e) {
				// A missing file and a name that resolves outside the batch folder both land here
				// and get the same message as a missing map entry.
				LOGGER.error("File not found : {}",e.getMessage());
				throw new FinanceCubeBatchException("No dimension file exists ");
			} catch (IOException e) {
				LOGGER.error("Error while getting dimension file : {}",e.getMessage());
				throw new FinanceCubeBatchException("Error while getting dimension file");
			}
		} else {
			LOGGER.error("No file exists with dimension name : {}",dimensionName);
			throw new FinanceCubeBatchException("No dimension file exists ");
		}
	}

	/**
	 * Makes both paths canonical, which resolves ".." and symbolic links, and accepts only a file
	 * under the batch folder. Example: batch folder /data/cpm/42 with "../43/a.csv" resolves to
	 * /data/cpm/43/a.csv, which fails startsWith and throws FileNotFoundException. Path.startsWith
	 * compares whole name elements, so /data/cpm/420 does not count as being under /data/cpm/42.
	 */
	private static File resolveBatchFile(String batchPath, String fileName) throws IOException {
		File baseDir = new File(batchPath).getCanonicalFile();
		File file = new File(baseDir, fileName).getCanonicalFile();
		if (!file.toPath().startsWith(baseDir.toPath())) {
			throw new FileNotFoundException(fileName);
		}
		return file;
	}
}
