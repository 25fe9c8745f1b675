/*
 * Adapts the PostgreSQL dialect to Redshift by renaming some formula functions and replacing the
 * SQL writers for FORMAT, LOG and NOW. The constructor fills the inherited customFunctions name
 * map and supportedFunctions generator map. Each FORMAT or LOG generator first checks for exactly
 * two arguments. It then writes its SQL by calling back into the FormulaTraversalInterface for
 * each argument and appending the dialect's brackets and separator around them. The dialect also
 * reports itself as forward-only.
 */
package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;

public class RedshiftDialect extends PostgreSQLDialect
{
    public RedshiftDialect() {
        super("REDSHIFT");
        
        // Maps formula function names to the names written into Redshift SQL. The FORMAT and LOG
        // generators below look up their names here through getCustomFunctionName, so FORMAT comes
        // out as ROUND.
        customFunctions.put("INSTRING", "REGEXP_INSTR");
        customFunctions.put("FORMAT", "ROUND");
        customFunctions.put("SUBSTRING", "SUBSTRING");
        customFunctions.put("NOW", "CURRENT_DATE");
        
        // Replaces the inherited FORMAT entry with a generator whose output takes two arguments,
        // the first of which is cast to NUMERIC.
        supportedFunctions.put("FORMAT",
                new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "FORMAT", 2, false)
                {

                    /*
                     * Validate the function
                     * @see com.mivirel.reporting.metadata.query.dialect.DefaultSQLFunctionGenerator#validateFunction(org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction)
                     */
                    @Override
                    public void validateFunction(FormulaFunction f) throws OrbitMetadataException
                    {
                        // Check the functions parameter count matches the number of parameters
                        if (f.getChildValues() == null || f.getChildValues().length != 2)
                        {
                            // Fires when the child values are null or their count is anything but
                            // two, so FORMAT(x) and FORMAT(x, 1, 2) are both rejected here before
                            // any SQL is written.
                            throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", //$NON-NLS-1$
                                    f.getFunctionName(), "" + paramCount)); //$NON-NLS-1$
                        }                    	
                    }
                	
                    // For FORMAT(price, 2) this appends the custom name, an open bracket, CAST and
                    // another open bracket. It then appends the SQL for price, then AS NUMERIC
                    // with a close bracket and separator, then the SQL for 2 and a final close
                    // bracket.
                    @Override
                    public void generateFunctionSQL(FormulaTraversalInterface formula, 
                    		StringBuffer sb, String locale, FormulaFunction f)
                            throws OrbitMetadataException
                    {
                        // Add the open bracket
                        sb.append(RedshiftDialect.this.getCustomFunctionName("FORMAT"));
                        // The inner bracket opened here is closed right after the first argument,
                        // so only that argument sits inside the CAST.
                        sb.append(RedshiftDialect.this.getOpenBracket() + "CAST" + RedshiftDialect.this.getOpenBracket());
                        
                        // Process the first parameter
                        formula.generateSQL(f, f.getChildValues()[0], sb, locale);

                        // Add the comma separator
                        sb.append("AS NUMERIC" + RedshiftDialect.this.getCloseBracket() + RedshiftDialect.this.getSeparator());

                        // Process the second parameter
                        formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                        
                        // Add the close bracket
                        sb.append(RedshiftDialect.this.getCloseBracket());
                    }
                    
                    // This generator answers true to isMultiValuedParamAware.
                    @Override
            		public boolean isMultiValuedParamAware()
            		{
                    	return true;
            		}

                });
        
        // Override the log function so that the parameter can be the base and vice versa
        supportedFunctions.put("LOG",
                new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LOG", 2, false)
                {

                    /*
                     * Validate the function
                     * @see com.mivirel.reporting.metadata.query.dialect.DefaultSQLFunctionGenerator#validateFunction(org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction)
                     */
                    @Override
                    public void validateFunction(FormulaFunction f) throws OrbitMetadataException
                    {
                        // Check the functions parameter count matches the number of parameters
                        if (f.getChildValues() == null || f.getChildValues().length != 2)
                        {
                            throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", //$NON-NLS-1$
                                    f.getFunctionName(), "" + paramCount)); //$NON-NLS-1$
                        }                    	
                    }
                	
                    // Writes LOG(a, b) as LOG(b)/LOG(a), a change of base; for LOG(2, 8) the
                    // output is LOG(8)/LOG(2), which evaluates to 3.
                    @Override
                    public void generateFunctionSQL(FormulaTraversalInterface formula, 
                    		StringBuffer sb, String locale, FormulaFunction f)
                            throws OrbitMetadataException
                    {
                        // Add the open bracket
                        sb.append(RedshiftDialect.this.getCustomFunctionName("LOG"));
                        // The second formula argument is written first because it becomes the
                        // numerator.
                        sb.append(RedshiftDialect.this.getOpenBracket());
                        
                        // Process the second parameter
                        formula.generateSQL(f, f.getChildValues()[1], sb, locale);

                        // Add the division
                        sb.append(RedshiftDialect.this.getCloseBracket() + "/");

                        // Add the function
                        sb.append(RedshiftDialect.this.getCustomFunctionName("LOG"));
                        // Opens a new bracket for the denominator, which holds the first formula
                        // argument.
                        sb.append(RedshiftDialect.this.getOpenBracket());
                        
                        // Process the first parameter
                        formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                        
                        // Add the close bracket
                        sb.append(RedshiftDialect.this.getCloseBracket());
                    }
                    
                    @Override
            		public boolean isMultiValuedParamAware()
            		{
                    	return true;
            		}

                });
        // Override the now function so that it is written without brackets.
        supportedFunctions.put("NOW",
                new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.INLINE_FUNCTION, "CURRENT_DATE", 0)
                {
                    // Appends the generator's sql value and nothing else, so no brackets or
                    // arguments are written for NOW.
                    @Override
                    public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f)
                            throws OrbitMetadataException
                    {
                        sb.append(sql);
                    }
                });    	    	

    }
    
    /**
     * This dialect answers true to isForwardOnly.
     */
    @Override
    public boolean isForwardOnly()
    {
    	return true;
    }
}
