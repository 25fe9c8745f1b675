/*
 * Serves Oracle ERP integration requests: it lists authority details of type OracleErp, searches
 * Oracle reports through the data source of a chosen authority, and streams a file from the
 * FND_LOBS table. For the file download, when the owning logical model has row-level security, it
 * first runs a one-row query through the reporting query engine. That query must be able to see
 * the requested FILE_ID; only then is the file read directly over JDBC from the model's SQL data
 * source. Failures surface as RuntimeExceptions with short messages.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.dto.ImportOracleReportDTO;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.AuthorityDetailsRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.OracleErpAdapter;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller(value = "OracleErpController")
public class OracleErpController {

	private final Logger logger = LoggerFactory.getLogger(OracleErpController.class);

	@Autowired
	private OracleErpAdapter oracleErpAdapter;

	@Autowired
	private AuthorityDetailsRepository authorityDetailsRepository;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private QueryResultService queryResultService;

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<ImportOracleReportDTO> getOracleReports(
			@RequestParam(value = "authDetailId", required = true) Long authDetailId,
			@RequestParam(value = "searchText", required = false) String searchText)
			throws DataSourceConnectionFailedException {
		// The authority's data source object key selects where the adapter searches. searchText is
		// optional and may be passed on as null.
		AuthorityDetail authorityDetail = this.authorityDetailsRepository.getOne(authDetailId);
		String dataSourceKey = authorityDetail.getDataSource().getObjectKey();
		List<ImportOracleReportDTO> reports = this.oracleErpAdapter.searchOracleReports(dataSourceKey, searchText);
		return new ExtDirectStoreResult<ImportOracleReportDTO>(reports);
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<AuthorityDetail> getOracleErpAuthorities() {
		// Authorities are filtered by the literal auth type "OracleErp".
		ExtDirectStoreResult<AuthorityDetail> result = new ExtDirectStoreResult<AuthorityDetail>(
				this.authorityDetailsRepository.findByAuthType("OracleErp"));
		return result;
	}

	@GetMapping(value = "/web/secure/get-oracle-lob-file")
	public void getOracelBlob(@RequestParam(name = "businessObjectId", required = true) Long businessObjectId,
			@RequestParam(name = "fileId", required = true) Long fileId, HttpServletResponse response) {
		// The id must refer to a Category whose parent is a LogicalModel; both casts assume this.
		// The model supplies both the row-level security setting and the physical data source used
		// below.
		Category businessObject = (Category) this.metaObjectRepository.getOne(businessObjectId);
		if (businessObject == null) {
			throw new RuntimeException("Invalid model id");
		}
		LogicalModel logicalModel = (LogicalModel) businessObject.getParent();
		// Start- Query the view via ORBIT
		if (logicalModel.getRowLevelSecurity() != null) {
			List<Category> categories = businessObject.getCategories();
			ClientQueryModel clientQueryModel = new ClientQueryModel();
			clientQueryModel.setBusinessObjectId(businessObject.getId());
			clientQueryModel.setDomainId(logicalModel.getDomain().getId());
			clientQueryModel.setLogicalModelId(logicalModel.getId());
			// One row is enough to prove visibility, so the query is capped at a single row with
			// the limit applied.
			clientQueryModel.getQuerySettings().setMaxRows(1);
			clientQueryModel.setApplyRowLimit(true);
			ClientSelection constraintColumn = null;
			// Every logical column of every sub-category is selected. The first column whose
			// physical table property "stt" is FND_LOBS and whose column property "tc" is FILE_ID,
			// compared case-insensitively, becomes the constraint column.
			for (Category category : categories) {
				List<LogicalColumn> logicalColumns = category.getLogicalColumns();
				for (LogicalColumn logicalColumn : logicalColumns) {
					ClientSelection selection = new ClientSelection();
					selection.setCategoryId(category.getId());
					selection.setLogicalColumnId(logicalColumn.getId());
					selection.setName(logicalColumn.getDefaultLocaleName());
					selection.setDescription(logicalColumn.getDefaultLocaleDescription());
					selection.setProperties(logicalColumn.getProperties());
					clientQueryModel.getSelections().add(selection);
					if (constraintColumn == null) {
						String targetTable = (String) logicalColumn.getPhysicalColumn().getPhysicalTable()
								.getProperty("stt");
						if ("FND_LOBS".equalsIgnoreCase(targetTable)) {
							String targetColumn = (String) logicalColumn.getPhysicalColumn().getProperty("tc");
							if ("FILE_ID".equalsIgnoreCase(targetColumn)) {
								constraintColumn = selection;
							}
						}

					}
				}

			}

			// A model with no column mapped to FND_LOBS.FILE_ID cannot check access, so the
			// download is refused.
			if (constraintColumn == null) {
				throw new RuntimeException("FILE_ID field not found in then model");
			}
			ClientConstraint clientConstraint = new ClientConstraint();
			clientConstraint.setClientSelection(constraintColumn);
			clientConstraint.setValueType(0);
			clientConstraint.setOperator("=");
			// The constraint is FILE_ID = fileId, so the security-filtered query returns a row
			// only if the user may see that file.
			clientConstraint.setValue(fileId);
			clientQueryModel.getConstraints().add(clientConstraint);
			try {
				OrbitQueryResult result = this.queryResultService.getQueryResult(clientQueryModel);
				logger.debug("Query executed successfully. Row count=>{}", result.getRowCount());
				// Zero rows means the file does not exist or is filtered out for this user. Query
				// failures are not passed on and are reported as a privilege error instead.
				if (result.getRowCount() == 0) {
					throw new RuntimeException("Invalid file");
				}
			} catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException
					| DataSourceConnectionFailedException e) {
				logger.error("Query execution failed", e);
				throw new RuntimeException("Insufficient previleges");
			}
		}
		// End- Query the view via ORBIT
		try {
			SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel) logicalModel.getPhysicalModel();
			SqlDataSource sqlDataSource = sqlPhysicalModel.getDatasource();
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				// The connection is taken from the pool of the model's own SQL data source, and
				// fileId is bound as a parameter.
				conn = this.userDataSourceManager.getPooledConnection(sqlDataSource);
				pstmt = conn.prepareStatement(
						"select file_content_type,file_name,file_data from fnd_lobs where file_id=?");
				pstmt.setLong(1, fileId.longValue());
				rs = pstmt.executeQuery();
				// Only the first matching row is streamed; when no row matches, nothing is written
				// and the response body stays empty.
				if (rs.next()) {
					response.setContentType(rs.getString("file_content_type"));
					response.setHeader("Content-Disposition", "filename=" + rs.getString("file_name"));
					// The three cache headers together stop browsers and proxies from caching the
					// file.
					response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
					response.setHeader("Pragma", "no-cache");
					response.setHeader("Expires", "0");
					InputStream is = rs.getBinaryStream("file_data");
					// copyLarge streams the BLOB into the response in chunks instead of loading it
					// whole.
					IOUtils.copyLarge(is, response.getOutputStream());
				}
			} catch (Exception e) {
				logger.error("Error when fetching blob", e);
				throw new RuntimeException("Invalid file", e);
			} finally {
				// The connection, statement and result set are closed before any exception leaves
				// the inner block, whether or not the stream succeeded.
				DbUtils.closeQuietly(conn, pstmt, rs);
			}

		} catch (Exception e) {
			// This outer catch also catches the inner RuntimeException and throws a new one
			// without a cause. So any failure while reading the file reaches the client as
			// "Invalid file".
			logger.error("Query execution failed", e);

			throw new RuntimeException("Invalid file");
		}
	}
}
