/*
 * Supplies the serializable id of the tenant the current call belongs to.
 */
package com.mivirel.reporting.multitenant;

import java.io.Serializable;

public interface CurrentTenantResolver<T extends Serializable> {

	T getCurrentTenantId();

}
