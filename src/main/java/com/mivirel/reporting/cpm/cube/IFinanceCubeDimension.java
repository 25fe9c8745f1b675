/*
 * Contract for creating a finance cube's dimension objects, which returns a name map, and for
 * deleting them; both fail with FinanceCubeDimensionException.
 */
package com.mivirel.reporting.cpm.cube;

import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.FinanceCubeDimensionException;

import java.util.Map;

public interface IFinanceCubeDimension {

	Map<String, String> createFinanceCubeDimension(FinanceCube financeCube) throws FinanceCubeDimensionException;

	void deleteFinanceCubeDimension(FinanceCube financeCube) throws FinanceCubeDimensionException;

}
