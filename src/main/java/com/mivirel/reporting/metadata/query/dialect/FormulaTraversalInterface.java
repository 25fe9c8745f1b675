package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;

import org.pentaho.reporting.libraries.formula.lvalues.ContextLookup;

/**
 * Callback a function generator uses to write nested formula arguments. generateSQL writes into
 * the buffer it is given, so a generator controls argument order by the order of its calls.
 */
public interface FormulaTraversalInterface {

    /**
     * Returns the value of a parameter.
     * 
     * @param lookup the parameter
     * @return the parameter value
     * @throws com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException
     */
    Object getParameterValue(ContextLookup lookup) throws OrbitMetadataException;

    /**
     * Converts a formula into SQL.
     * 
     * @param parent the parent
     * @param formula the formula
     * @param queryBuffer the target
     * @param locale the locale
     * @throws com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException
     */
    void generateSQL(Object parent, Object formula, StringBuffer queryBuffer, String locale)
            throws OrbitMetadataException;
}
