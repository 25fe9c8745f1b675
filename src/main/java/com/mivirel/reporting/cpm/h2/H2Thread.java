/*
 * Fills in the balance of each BalanceDto in a batch by running one parameterised query per DTO
 * against the shared in-memory H2 database. It returns the same DTO objects with their values set.
 * The constructor copies only the references into its own list, so later changes to the caller's
 * list do not alter the batch. The DTOs themselves are shared and are changed in place. Each
 * statement is prepared on the connection held by h2db.
 */
package com.mivirel.reporting.cpm.h2;

import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.querymodel.BalanceQueryModel;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class H2Thread implements Callable<List<BalanceDto>> {

	private List<BalanceDto> balanceList = new ArrayList<BalanceDto>();
	private InMemoryH2Db h2db;
	private String h2BalanceQuery;
	private String segmentHierQuery;
	
	public H2Thread(List<BalanceDto> inputBalanceList, InMemoryH2Db h2db,
			String balanceQuery,String segmentHierQuery) {
		inputBalanceList.forEach(balanceDto -> {
			balanceList.add(balanceDto);
		});
		this.h2db = h2db;
		this.h2BalanceQuery = balanceQuery;
		this.segmentHierQuery = segmentHierQuery;
	}
	@Override
	public List<BalanceDto> call() throws Exception {

		ResultSet rs = null;
		PreparedStatement pstmt = null;
		String balanceQuery = "";
		double balValue = 0;
		try {
			// One model is reused for all DTOs. All four setters run again before
			// buildBalanceQuery, so each DTO's settings replace the previous one's.
			BalanceQueryModel balanceQueryModel = new BalanceQueryModel();
			for(BalanceDto balanceDto : balanceList) {
				balanceQueryModel.setBalanceDto(balanceDto);
				balanceQueryModel.setBatchMode(true);
				balanceQueryModel.setBalanceQuery(h2BalanceQuery);
				balanceQueryModel.setSegmentHierQuery(segmentHierQuery);
				balanceQueryModel.buildBalanceQuery();
				balanceQuery = balanceQueryModel.getBalanceQuery();

				// Builds one placeholder per ledger id, so three ids give "?,?,?". String.format
				// puts this into the built query, which therefore needs exactly one format
				// specifier and no other bare % signs.
				String ledgerInsql = String.join(",", Collections.nCopies(balanceDto.getLedgerIdList().size(), "?"));
				balanceQuery = String.format(balanceQuery, ledgerInsql);
				// The order must match the query's placeholders: the ledger ids first, then actual
				// flag, period name, currency code and coaid.
				ArrayList<Object> balanceParams = new ArrayList<>();
				balanceParams.addAll(balanceDto.getLedgerIdList());
				balanceParams.add(balanceDto.getActualFlag());
				balanceParams.add(balanceDto.getPeriodName());
				balanceParams.add(balanceDto.getCurrencyCode());
				balanceParams.add(balanceDto.getCoaid());
				pstmt = h2db.getConn().prepareStatement(balanceQuery);
				rs = h2db.executeQuery(pstmt, balanceParams.toArray());
				// If several rows come back, the last row's value is kept. With no rows, the DTO's
				// balance is left as it was.
				while (rs.next()) {
					balValue = rs.getDouble(1);
					// A cell sign of "-" flips the value, so 150.0 is stored as -150.0. Any other
					// sign, or null, keeps it as it is.
					balValue = (balanceDto.getCellSign() != null && "-".equals(balanceDto.getCellSign())) ? (-1 * balValue): balValue;
					balanceDto.setBalanceValue(balValue);
				}
				
				// Each statement is closed inside the loop so they do not pile up. The finally
				// block closes the last one again, which JDBC treats as a no-op.
				pstmt.close();
			}
		} catch (SQLException e) {
			// An SQLException ends the loop and is passed on to the caller, so a partly filled list
			// is never returned.
			e.printStackTrace();
			throw e;
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return balanceList;
	}
}
