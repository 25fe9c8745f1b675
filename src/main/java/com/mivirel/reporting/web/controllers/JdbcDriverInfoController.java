/*
 * Exposes stored JDBC driver entries to Ext Direct stores. Reads return every entry sorted by
 * database ascending. Modifications save new and changed entries in one saveAll batch, and deletes
 * remove the given entries.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.JdbcDriverInfo;
import com.mivirel.reporting.repositories.JdbcDriverInfoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller("JdbcDriverInfoController")
public class JdbcDriverInfoController {

	@Autowired
	JdbcDriverInfoRepository driverInfoRepo;

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<JdbcDriverInfo> getAll() {

		return new ExtDirectStoreResult<>(driverInfoRepo.findAllByOrderByDatabaseAsc());
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	public ExtDirectStoreResult<JdbcDriverInfo> createOrUpdate(List<JdbcDriverInfo> newOrUpdateDriverInfo) {

		// The list returned by saveAll, not the input list, is what goes back to the store.
		List<JdbcDriverInfo> result = driverInfoRepo.saveAll(newOrUpdateDriverInfo);

		return new ExtDirectStoreResult<>(result);
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	public void delete(List<JdbcDriverInfo> deleteDriverInfo) {

		driverInfoRepo.deleteAll(deleteDriverInfo);
	}
}
