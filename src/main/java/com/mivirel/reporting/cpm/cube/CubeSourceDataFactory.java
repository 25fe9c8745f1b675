/*
 * Picks the ICubeSourceData implementation to use for a given CubeSourceType.
 */
package com.mivirel.reporting.cpm.cube;

import com.mivirel.reporting.cpm.enums.CubeSourceType;

public interface CubeSourceDataFactory {

	ICubeSourceData getCubeSourceData(CubeSourceType  sourceType);
}
