/*
 * Generates Athena SQL by extending the PostgreSQL dialect. The no-argument constructor maps
 * logical function names to Athena names in customFunctions and registers generators in
 * supportedFunctions. Each generator checks a formula function's argument count and writes its SQL
 * into a shared StringBuffer, recursing into child expressions through the
 * FormulaTraversalInterface. Fragments are appended in place, so the order of the append calls is
 * the order of the SQL text. Result sets are reported as forward-only.
 */
package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;

/**
 * The Class AthenaDialect.
 *
 */
public class AthenaDialect extends PostgreSQLDialect {

	/**
	 * Instantiates a new athena dialect.
	 *
	 * @param dialectName the dialect name
	 */
	public AthenaDialect(String dialectName) {
		// Only calls the parent constructor, so none of the Athena function mappings below are
		// registered; AthenaCDialect takes this path with its own name.
		super(dialectName);		
	}
    /**
     * Instantiates a new athena dialect.
     */
    public AthenaDialect() {
        super("ATHENA");		
		
		// The TO_DATE and ADDDATE generators below fetch their SQL names through
		// getCustomFunctionName, using the TO_DATE and ADD_DATE keys set here.
		customFunctions.put("ADD_DATE", "DATE_ADD");
		customFunctions.put("TO_DATE", "DATE_PARSE");
		customFunctions.put("LEFT", "LEFT");
        customFunctions.put("ISNULL", "ISNULL");
        customFunctions.put("ISNOTNULL", "ISNOTNULL");		
		supportedFunctions.put("TO_DATE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION,"TO_DATE",2,false) {
			@Override
			public  void validateFunction(FormulaFunction f) throws OrbitMetadataException {
				// Rejects a missing child array or any argument count other than paramCount (two
				// here), raising OrbitMetadataException with the invalid-parameter message.
				if(f.getChildValues()==null || f.getChildValues().length!=this.paramCount)
				    throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS",f.getFunctionName(),""+this.paramCount));    
					
			}
			
			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
				// The first argument is rendered as SQL. The format argument is taken as raw text
				// with double quotes stripped and then converted by getdateFormatQuery, so
				// "yyyy-MM-dd" reaches it as yyyy-MM-dd.
				sb.append( getCustomFunctionName("TO_DATE") );
				sb.append( getOpenBracket() );
				formula.generateSQL(f, f.getChildValues()[0], sb, locale);
				sb.append( getSeparator() );
				sb.append( getdateFormatQuery(f.getChildValues()[1].toString().replace("\"", "")));
				sb.append( getCloseBracket() );	
			}

			@Override
			public boolean isMultiValuedParamAware() {
			    return true;
			}
		});
		
        supportedFunctions.put("ADDDATE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION,"ADDDATE",3,false) {
            @Override
            public  void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                // Same arity check, with three arguments: date, amount and unit.
                if(f.getChildValues()==null || f.getChildValues().length!=this.paramCount)
                    throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS",f.getFunctionName(),""+this.paramCount));    
                    
            }
            
            // Generates DATE_ADD('<unit>', <amount>, TIMESTAMP <date>)
            @Override
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                // Arguments are written out of order: the unit (child 2) in single quotes, then
                // the amount (child 1), both as raw text with double quotes removed. Only the date
                // (child 0) is rendered through the traversal. Example: ADDDATE(d, 5, "day") gives
                // the ADD_DATE name with 'day', 5 and TIMESTAMP <d>.
                sb.append( getCustomFunctionName("ADD_DATE") );
                sb.append( getOpenBracket() + "'");
                sb.append( f.getChildValues()[2].toString().replace("\"", "") );
                sb.append( "'" + getSeparator() );
                sb.append( f.getChildValues()[1].toString().replace("\"", "") );
                sb.append( getSeparator()+ " TIMESTAMP ");
                formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                sb.append( getCloseBracket() );    
            }

            @Override
            public boolean isMultiValuedParamAware() {
                return true;
            }
        });
		
		supportedFunctions.put("ROUND", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION,"ROUND",2,false) {
            @Override
            public  void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if(f.getChildValues()==null || f.getChildValues().length!=this.paramCount)
                    throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS",f.getFunctionName(),""+this.paramCount));    
                    
            }
            
            // Rounds and casts to decimal with the requested scale
            @Override
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
            	// The second argument is rendered twice, once as ROUND's digit count and once as
            	// the decimal scale, with precision fixed at 20. For example, ROUND(x, 2) becomes
            	// cast(Round(<x>, 2) as decimal(20, 2)), with spacing set by the dialect's
            	// separator.
            	sb.append("cast(Round"); 
            	sb.append( getOpenBracket() );
                formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                sb.append( getSeparator() );
                formula.generateSQL(f, f.getChildValues()[1], sb, locale);                 
            	sb.append( getCloseBracket() );
                sb.append( " as decimal(20");
                sb.append( getSeparator() );
                formula.generateSQL(f, f.getChildValues()[1], sb, locale); 
                sb.append( getCloseBracket() );
            	sb.append( getCloseBracket() );    
            }

            @Override
            public boolean isMultiValuedParamAware() {
                return true;
            }
        });
		
		// Unlike the other generators here, this one uses the three-argument
		// DefaultSQLFunctionGenerator constructor, without the trailing false flag.
		supportedFunctions.put("LEFT", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION,"LEFT",2) {
            
            @Override
            public  void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if(f.getChildValues()==null || f.getChildValues().length!=this.paramCount)
                    throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS",f.getFunctionName(),""+this.paramCount));    
                    
            }
            
            @Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
				// If the child count does not match, nothing at all is appended, so the output
				// lacks the function entirely.
				if(f.getChildValues()!=null && f.getChildValues().length==this.paramCount) {
					// Emits the literal SUBSTR with start position 1 instead of a name taken from
					// customFunctions.
					sb.append( "SUBSTR" );
                    sb.append( getOpenBracket() );
					formula.generateSQL(f, f.getChildValues()[0], sb, locale);
					sb.append( ", 1," );
					formula.generateSQL(f, f.getChildValues()[1], sb, locale);
					// Example: LEFT([c], 5) becomes SUBSTR(<c>, 1,5).
					sb.append( getCloseBracket() );
				}			
			}
        });
		
        supportedFunctions.put("ISNULL", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.INLINE_FUNCTION,"ISNULL",1) {
            @Override
            public  void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if(f.getChildValues()==null || f.getChildValues().length!=this.paramCount)
                    throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS",f.getFunctionName(),""+this.paramCount));    
                    
            }
            
            @Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
				// The operand is rendered first and the test follows it as a suffix, in keeping
				// with the inline function type.
				formula.generateSQL(f, f.getChildValues()[0], sb, locale);			
				// Emits <x> IS NULL.
				sb.append( " IS NULL"  );
				
			}

			@Override
			public boolean isMultiValuedParamAware(){
			   return true;
			}
        });
        
        supportedFunctions.put("ISNOTNULL", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.INLINE_FUNCTION,"ISNOTNULL",1) {
            @Override
            public  void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if(f.getChildValues()==null || f.getChildValues().length!=this.paramCount)
                    throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS",f.getFunctionName(),""+this.paramCount));    
                    
            }
            
            @Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
				// Appends != '' straight after the operand with no space, so the test is a
				// comparison with an empty string literal; for example ISNOTNULL([c]) gives <c>!=
				// ''.
				formula.generateSQL(f, f.getChildValues()[0], sb, locale);			
				sb.append( "!= ''"  );
				
			}

			@Override
			public boolean isMultiValuedParamAware(){
			   return true;
			}
        });
	}
	
	  
  
	/**
	 * True for this dialect and for subclasses that do not override it; AthenaCDialect overrides
	 * it with the same value.
	 */
	@Override
	public boolean isForwardOnly() {
		    return true;
		  }
}
