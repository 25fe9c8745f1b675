package com.mivirel.reporting.patch;

/**
 * Every bean of this type is collected by OrbitPatchService and run once.
 */
public interface IOrbitPatch {

	/**
	 * Implement this method with patch business logic. If there is need to validate existing data,
	 * use autowired field
	 * @throws OrbitPatchExecutionException
	 */
	void execute() throws OrbitPatchExecutionException;

	/**
	 * Unique patch number. Cannot change at later time.
	 * @return Unique patch number
	 */
	Long getPatchNumber();

}
