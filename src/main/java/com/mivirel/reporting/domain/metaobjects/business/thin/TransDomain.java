/*
 * Bundles SQL physical models and logical models under one domain, along with a domain type
 * string. Both lists start out empty, and the setters swap in the caller's list references without
 * copying them. Code that reads the models walks the two lists independently, because nothing here
 * links a logical model to a physical one.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import java.util.ArrayList;
import java.util.List;

public class TransDomain extends TransMetaObject {

	/**
	 * Empty by default, so getPhysicalModels() does not return null unless the setter was given
	 * null.
	 */
	private List<TransSqlPhysicalModel> physicalModels = new ArrayList<TransSqlPhysicalModel>();
	private List<TransLogicalModel> logicalModels = new ArrayList<TransLogicalModel>();
	/**
	 * Free text: no set of allowed values is enforced, and it stays null until it is set.
	 */
	private String domainType;

	/**
	 * @return the physicalModels
	 */
	public List<TransSqlPhysicalModel> getPhysicalModels() {
		return physicalModels;
	}

	/**
	 * @param physicalModels
	 *            the physicalModels to set
	 */
	public void setPhysicalModels(List<TransSqlPhysicalModel> physicalModels) {
		this.physicalModels = physicalModels;
	}

	/**
	 * @return the logicalModels
	 */
	public List<TransLogicalModel> getLogicalModels() {
		return logicalModels;
	}

	/**
	 * @param logicalModels
	 *            the logicalModels to set
	 */
	public void setLogicalModels(List<TransLogicalModel> logicalModels) {
		this.logicalModels = logicalModels;
	}

	public String getDomainType() {
		return domainType;
	}

	public void setDomainType(String domainType) {
		this.domainType = domainType;
	}

	@Override
	public String toString() {
		// Prints both model lists in full, so the output grows with every table and column inside
		// them.
		return "TransDomain [physicalModels=" + physicalModels + ", logicalModels=" + logicalModels + ", domainType="
				+ domainType + ", toString()=" + super.toString() + "]";
	}
	
	

}
