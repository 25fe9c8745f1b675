/*
 * A single shared formula context in which any attempt to resolve a reference, or a reference's
 * type, throws UnsupportedOperationException.
 */
package com.mivirel.reporting.metadata.query.impl;

import org.pentaho.reporting.libraries.formula.DefaultFormulaContext;
import org.pentaho.reporting.libraries.formula.typing.Type;

public class SqlOpenFormulaContext extends DefaultFormulaContext
{
	/**
	 * Created eagerly when the class loads; getInstance always returns this same instance.
	 */
	private static SqlOpenFormulaContext singleton = new SqlOpenFormulaContext();

	public static SqlOpenFormulaContext getInstance()
	{
		return singleton;
	}

	@Override
	public Object resolveReference(final Object name)
	{
		throw new UnsupportedOperationException("INVALID_USE");
	}

	@Override
	public Type resolveReferenceType(final Object name)
	{
		throw new UnsupportedOperationException("INVALID_USE");
	}
}
