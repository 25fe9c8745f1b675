/*
 * Strategy for splitting a date column into dimensions, each implementation naming its own type.
 */
package com.mivirel.reporting.services.datehierarchy;

public interface ISplitDateHierarchy {
	public void createDateDimensions(Long businessObjectId, Long parentCategoryId, Long objectId, String[] dimensions) throws Exception;
	SplitDateHierarchyImplType getImplType();
}
