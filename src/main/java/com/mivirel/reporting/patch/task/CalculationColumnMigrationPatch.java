/*
 * Patch number 4, whose run consists solely of calling migrateAll on the calculation column
 * migration service; the patch itself adds no checks or error handling of its own.
 */
package com.mivirel.reporting.patch.task;

import com.mivirel.reporting.patch.IOrbitPatch;
import com.mivirel.reporting.patch.OrbitPatchExecutionException;
import com.mivirel.reporting.services.CalculationColumnMigration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalculationColumnMigrationPatch implements IOrbitPatch {

	@Autowired
	private CalculationColumnMigration calculationColumnMigration;
	
	@Override
	public void execute() throws OrbitPatchExecutionException {
		calculationColumnMigration.migrateAll();
	
	}

	@Override
	public Long getPatchNumber() {
		return 4l;
	}

}
