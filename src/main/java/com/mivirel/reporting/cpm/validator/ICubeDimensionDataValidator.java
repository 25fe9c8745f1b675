/*
 * Contract for checking uploaded cube dimension data, which reports a problem by throwing
 * CubeDimensionDataValidationException.
 */
package com.mivirel.reporting.cpm.validator;

import com.mivirel.reporting.cpm.exception.CubeDimensionDataValidationException;

public interface ICubeDimensionDataValidator {
    void valiateCubeDimensionData(String dimensionName, Object dimensionData)
            throws CubeDimensionDataValidationException;
}
