/*
 * Exposes a JSON API under /rest/secure/api with three endpoints: listing the finance cubes shared
 * with a named user, reading a cube's last refreshed date, and creating a cube batch from a
 * multipart request. Each handler takes its inputs from a request parameter or from the payload
 * map of a FinanceApiRequest, passes them to the cube or batch service, and wraps the outcome in a
 * FinanceApiResponse. Most failures (blank input, unknown user or cube, service exceptions) come
 * back as a FinanceApiErrorResponse body with HTTP 200, so clients must inspect the body rather
 * than the status to detect errors. The controller keeps no state between calls beyond its
 * injected beans.
 */
package com.mivirel.reporting.cpm.controller;

import com.mivirel.reporting.cpm.dto.CubeBatchDto;
import com.mivirel.reporting.cpm.dto.FinanceApiErrorResponse;
import com.mivirel.reporting.cpm.dto.FinanceApiRequest;
import com.mivirel.reporting.cpm.dto.FinanceApiResponse;
import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.FinanceCubeBatchException;
import com.mivirel.reporting.cpm.exception.FinanceCubeException;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.IFinanceCubeBatchService;
import com.mivirel.reporting.cpm.service.IFinanceCubeService;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/rest/secure/api")
@CrossOrigin
public class FinanceApiController {

	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceApiController.class);
	
	@Autowired
	private IFinanceCubeService financeCubeService;
	
	@Autowired
	private FinanceCubeRepository financeCubeRepository;
	
	@Autowired
	private IFinanceCubeBatchService financeCubeBatchService;
	@Autowired
	private UserRepository userRepository;

	/**
	 * Lists the cubes shared with the user named by the userName parameter; the caller's own
	 * identity plays no part in which user is looked up.
	 */
	@GetMapping("/user-finance-cubes")
	public ResponseEntity<?> getFinanceCubes(@RequestParam(value = "userName", required = true) final String userName) {
		List<FinanceCubeDto> cubeList = null;
		
		// required = true only rejects a missing parameter; an empty or whitespace value such as "
		// " reaches here and gets an error body instead of a lookup.
		if(StringUtils.isBlank(userName)) {
			return new ResponseEntity(new FinanceApiErrorResponse("User name cannot be empty !!!!"),HttpStatus.OK);
		}
		try {
			// The login match ignores case, so "JSmith" and "jsmith" resolve to the same user;
			// null means no such login exists.
			User user = userRepository.findOneByLoginIgnoreCase(userName);
			if(user == null) {
				return new ResponseEntity(new FinanceApiErrorResponse("user "+userName + " does not exists !!!!"),HttpStatus.OK);
			}
			Long userId = user.getId();
			LOGGER.info("Getting finance cubes access to the user : {}",userName);
			// The service works by user id, so the login is resolved to an id first; a null list
			// is logged as count 0 and is still returned inside the response.
			cubeList = financeCubeService.fetchAllSharedCubes(userId);
			LOGGER.info("Cubes count access to user : {} is {}",userId,cubeList != null ? cubeList.size() : 0);
		} catch (FinanceCubeException e) {
			LOGGER.error("Getting finance cubes for the user failed", e);
			return new ResponseEntity(new FinanceApiErrorResponse(e.getMessage()),HttpStatus.OK);
		}
		return ResponseEntity.ok(new FinanceApiResponse(cubeList));
	}

	@PostMapping("/cube-last-refreshed-date")
	public ResponseEntity<?> getCubeLastRefreshedDate(@Valid @RequestBody final FinanceApiRequest finApiRequest,BindingResult bindingResult) throws NoHTMLScriptAllowedException {
		
		// Any binding or validation error is thrown as NoHTMLScriptAllowedException. This is the
		// one failure here not turned into a 200 error body, and the client gets no field detail.
		if(bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		Map<String, Object> payLoad = finApiRequest.getPayload();

		// Payload values are cast to String, so a non-string JSON value under these keys fails
		// with ClassCastException before the blank check.
		String financeCubeName = (String) payLoad.get("financeCube");
		String loadType = (String) payLoad.get("loadType");

		if(StringUtils.isBlank(financeCubeName) || StringUtils.isBlank(loadType)) {
			return new ResponseEntity(
					new FinanceApiErrorResponse("Input parameters finance cube name and loadtype are missing"),HttpStatus.OK);
		}
		LOGGER.info("finance cube name: {}, loadType : {}",financeCubeName,loadType);
		Object result = null;
		try {
			result = financeCubeService.getCubeLastRefreshedDateByCubeName(financeCubeName, loadType);
			LOGGER.info("Successfully retrieved cube last refereshed date !!!!!");
		} catch (FinanceCubeException e) {
			LOGGER.error("Getting finance cubes for the user failed", e);
			return new ResponseEntity(new FinanceApiErrorResponse(e.getMessage()),HttpStatus.OK);
		} 
		return ResponseEntity.ok(new FinanceApiResponse(result));
	}

	/**
	 * Creates a batch for the cube named in the payload. Each of the fifteen optional file parts
	 * pairs with an ...UploadFname payload key; an absent part leaves that DTO upload null.
	 */
	@PostMapping("/finance-cube-batch")
	public ResponseEntity<?> createFinanceCubeBatch(
			@RequestPart(value="finApiRequest", required=true) final FinanceApiRequest finApiRequest,
			@RequestPart(value = "ledgerFile", required = false) MultipartFile ledgerFile,
			@RequestPart(value = "periodFile", required = false) MultipartFile periodFile,
			@RequestPart(value = "segmentFile", required = false) MultipartFile segmentFile,
			@RequestPart(value = "segmentValueFile", required = false) MultipartFile segmentValueFile,
			@RequestPart(value = "budgetFile", required = false) MultipartFile budgetFile,
			@RequestPart(value = "budgetVersionFile", required = false) MultipartFile budgetVersionFile,
			@RequestPart(value = "currencyFile", required = false) MultipartFile currencyFile,
			@RequestPart(value = "journalSourceFile", required = false) MultipartFile journalSourceFile,
			@RequestPart(value = "journalCategoryFile", required = false) MultipartFile journalCategoryFile,
			@RequestPart(value = "encumbranceFile", required = false) MultipartFile encumbranceFile,
			@RequestPart(value = "segmentRulesFile", required = false) MultipartFile segmentRulesFile,
			@RequestPart(value = "segmentHierFile", required = false) MultipartFile segmentHierFile,
			@RequestPart(value = "roleLedgerFile", required = false) MultipartFile roleLedgerFile,
			@RequestPart(value = "ccFile", required = false) MultipartFile ccFile,
			@RequestPart(value = "balancesFile", required = false) MultipartFile balancesFile) {

		Object result = null;
		Map<String, Object> payLoad = finApiRequest.getPayload();
		// Unlike the refreshed-date endpoint, this one has no @Valid or BindingResult, so the cube
		// name is the only input checked before the lookup.
		String financeCubeName = (String) payLoad.get("financeCube");
		if (StringUtils.isBlank(financeCubeName)) {
			return new ResponseEntity(new FinanceApiErrorResponse("Invalid Finance cube specified "), HttpStatus.OK);
		}
		// Loads every cube and matches by exact, case-sensitive default-locale name; if several
		// cubes share the name, findAny may return any one of them.
		List<FinanceCube> fCubes = financeCubeRepository.findAll();
		FinanceCube financeCube = fCubes.stream().filter(c -> c.getDefaultLocaleName().equals(financeCubeName))
				.findAny().orElse(null);
		if (financeCube == null) {
			return new ResponseEntity(new FinanceApiErrorResponse("Invalid Finance cube specified !!!"),
					HttpStatus.OK);
		}
		// Payload text fields and file parts are copied one to one into the DTO; a missing payload
		// key simply leaves the matching field null.
		CubeBatchDto batchDto = new CubeBatchDto();
		batchDto.setBatchName((String) payLoad.get("batchName"));
		batchDto.setBatchDescription((String) payLoad.get("batchDescription"));
		batchDto.setFinanceCubeId(financeCube.getId());
		batchDto.setLedgerUploadFname((String) payLoad.get("ledgerUploadFname"));
		batchDto.setPeriodUploadFname((String) payLoad.get("periodUploadFname"));
		batchDto.setSegmentUploadFname((String) payLoad.get("segmentUploadFname"));
		batchDto.setSegmentValuesUploadFname((String) payLoad.get("segmentValuesUploadFname"));
		batchDto.setBudgetUploadFname((String) payLoad.get("budgetUploadFname"));
		batchDto.setBudgetVersionsUploadFname((String) payLoad.get("budgetVersionsUploadFname"));
		batchDto.setCurrencyUploadFname((String) payLoad.get("currencyUploadFname"));
		batchDto.setJournalSourcesUploadFname((String) payLoad.get("journalSourcesUploadFname"));
		batchDto.setJournalCategoriesUploadFname((String) payLoad.get("journalCategoriesUploadFname"));
		batchDto.setEncumbrancesUploadFname((String) payLoad.get("encumbrancesUploadFname"));
		batchDto.setSegmentRulesUploadFname((String) payLoad.get("segmentRulesUploadFname"));
		batchDto.setSegmentHierarchyUploadFname((String) payLoad.get("segmentHierarchyUploadFname"));
		batchDto.setRoleLedgerUploadFname((String) payLoad.get("roleLedgerUploadFname"));
		batchDto.setCodeCombinationsUploadFname((String) payLoad.get("codeCombinationsUploadFname"));
		batchDto.setBalancesUploadFname((String) payLoad.get("balancesUploadFname"));
		batchDto.setLedgerUpload(ledgerFile);
		batchDto.setPeriodUpload(periodFile);
		batchDto.setSegmentUpload(segmentFile);
		batchDto.setSegmentValuesUpload(segmentValueFile);
		batchDto.setBudgetUpload(budgetFile);
		batchDto.setBudgetVersionsUpload(budgetVersionFile);
		batchDto.setCurrencyUpload(currencyFile);
		batchDto.setJournalSourcesUpload(journalSourceFile);
		batchDto.setJournalCategoriesUpload(journalCategoryFile);
		batchDto.setEncumbrancesUpload(encumbranceFile);
		batchDto.setSegmentRulesUpload(segmentRulesFile);
		batchDto.setSegmentHierarchyUpload(segmentHierFile);
		batchDto.setRoleLedgerUpload(roleLedgerFile);
		batchDto.setCodeCombinationsUpload(ccFile);
		batchDto.setBalancesUpload(balancesFile);
		// clearBatch is true only for the exact String "Y"; "y", "yes" or a JSON true all give
		// false.
		batchDto.setClearBatch(payLoad.get("clearBatch") != null && "Y".equals(payLoad.get("clearBatch")));
		try {
			// saveCubeBatch's result is assignable to Long, since the form controller stores it as
			// the batch id; it is returned unchanged as the response data.
			result = financeCubeBatchService.saveCubeBatch(batchDto);
		} catch (FinanceCubeBatchException e) {
			LOGGER.error("Cube batch creation has failed with error : ", e);
			return new ResponseEntity(new FinanceApiErrorResponse(e.getMessage()), HttpStatus.OK);
		}

		return ResponseEntity.ok(new FinanceApiResponse(result));
	}
}
