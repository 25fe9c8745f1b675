/*
 * Wraps a list of per-object security entries in a single serializable transfer object that
 * carries a short XStream alias.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * When XStream processes this annotation, it writes and reads this type under the element name
 * "tso".
 */
@XStreamAlias("tso")
public class TransSecurityObject implements ITransBase {
	/**
	 * Has no initializer, so it is null until the setter runs.
	 */
	private List<TransMetaObjectSecurity> securityObjects;

	public List<TransMetaObjectSecurity> getSecurityObjects() {
		return securityObjects;
	}

	public void setSecurityObjects(List<TransMetaObjectSecurity> securityObjects) {
		this.securityObjects = securityObjects;
	}

	@Override
	public String toString() {
		return "TransSecurityObject [securityObjects=" + securityObjects + "]";
	}


}
