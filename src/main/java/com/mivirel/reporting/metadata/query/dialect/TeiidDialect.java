/*
 * Translates reporting formula functions into SQL for the Teiid engine by building on the MySQL
 * dialect and replacing its lookup tables and some of its generators. The constructor fills four
 * maps: date patterns to quoted patterns, interval words to Teiid interval constants, formula
 * function names to Teiid function names, and formula function names to generator objects. Each
 * generator checks or guards its argument count, then writes SQL into the caller's StringBuffer.
 * It calls back into the formula traversal for nested arguments, and into getCustomFunctionName
 * and getCustomDateInterval for names.
 */
package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;

import java.util.HashMap;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;

public class TeiidDialect extends MySQLDialect {

	 /**
	  * Maps upper-case interval words used in formulas to Teiid SQL_TSI interval constants;
	  * getCustomDateInterval reads it with exact, case-sensitive keys.
	  */
	 HashMap<String, String> customdatetimeintervals = new HashMap<String, String>();
	public TeiidDialect() {
		// Passes "TEIID" to the MySQL base constructor; whatever this class does not replace is
		// inherited from MySQLDialect.
		super("TEIID");
		// Each key is a Java date pattern; its value wraps the date separators in doubled single
		// quotes, e.g. MM/dd/yyyy becomes MM''/''dd''/''yyyy, so inside a single-quoted SQL
		// literal each pair becomes one quote and the separator reads as quoted literal text in
		// the pattern.
		customdateformat.put("MM/dd/yyyy","MM''/''dd''/''yyyy");
		customdateformat.put("dd/MM/yyyy","dd''/''MM''/''yyyy");
		customdateformat.put("MM-dd-yyyy","MM''-''dd''-''yyyy");
		customdateformat.put("yyyy/MM/dd","yyyy''/''MM''/''dd");
		customdateformat.put("yyyy-MM-dd","yyyy''-''MM''-''dd");
		customdateformat.put("yyyy-MMM-dd","yyyy''-''MMM''-''dd");
		customdateformat.put("dd-MM-yyyy","dd''-''MM''-''yyyy");
		customdateformat.put("dd-MMM-yyyy","dd''-''MMM''-''yyyy");
		customdateformat.put("MMM-dd-yyyy","MMM''-''dd''-''yyyy");
		customdateformat.put("dd-MMMM-yyyy","dd''-''MMMM''-''yyyy");
		customdateformat.put("dd/MM/yyyy hh:mm:ss","dd''/''MM''/''yyyy hh:mm:ss");
		customdateformat.put("dd/MM/yyyy hh:mm:ss a","dd''/''MM''/''yyyy hh:mm:ss a");
		customdateformat.put("dd/MM/yyyy HH:mm:ss","dd''/''MM''/''yyyy HH:mm:ss");
		customdateformat.put("yyyy-MM-dd hh:mm:ss","yyyy''-''MM''-''dd hh:mm:ss");
		// The zone letter Z in the key has no counterpart in the value, so the zone is left out of
		// the pattern sent to the database.
		customdateformat.put("yyyy-MM-dd hh:mm:ssZ","yyyy''-''MM''-''dd hh:mm:ss");
		customdateformat.put("yyyy-MM-dd HH:mm:ssZ","yyyy''-''MM''-''dd HH:mm:ss");
		customdateformat.put("yyyy-MM-dd HH:mm:ss.SSS","yyyy''-''MM''-''dd HH:mm:ss:s");
		customdateformat.put("yyyy-MM-dd hh:mm:ss.SSS","yyyy''-''MM''-''dd hh:mm:ss:s");
		customdateformat.put("yyyy-MM-dd HH:mm:ss.SSSZ","yyyy''-''MM''-''dd HH:mm:ss:s");
		customdateformat.put("yyyy-MM-dd hh:mm:ss a","yyyy''-''MM''-''dd hh:mm:ss a");
		customdateformat.put("yyyy-MM-dd HH:mm:ss","yyyy''-''MM''-''dd HH:mm:ss");
		customdateformat.put("MMMM yyyy HH:mm:ss.SSS","MMMM yyyy HH:mm:ss:s");
		customdateformat.put("MMMM dd yyyy HH:mm:ss.SSS","MMMM dd yyyy HH:mm:ss:s");
		customdateformat.put("EEEEE MMMM yyyy HH:mm:ss.SSS","dddd MMMM yyyy HH:mm:ss:s");
		customdateformat.put("EEEEE MMMM dd yyyy HH:mm:ss.SSS","dddd MMMM dd yyyy HH:mm:ss:s");
		customdateformat.put("EEEEE MMMM dd yyyy HH:mm:ss.SSSZ","dddd MMMM dd yyyy HH:mm:ss:s");
		
		customdateformat.put("MMMM yyyy hh:mm:ss.SSS a","MMMM yyyy hh:mm:ss:s a");
		customdateformat.put("MMMM dd yyyy hh:mm:ss.SSS","MMMM dd yyyy HH:mm:ss:s");
		customdateformat.put("EEEEE MMMM yyyy hh:mm:ss.SSS a","dddd MMMM yyyy hh:mm:ss:s a");
		customdateformat.put("EEEEE MMMM dd yyyy hh:mm:ss.SSS a","dddd MMMM dd yyyy hh:mm:ss:s a");
		
	    customdateformat.put("EEE MMM dd yyyy HH:mm:ss.SSS","ddD MMM dd yyyy HH:mm:ss:s");
		
		customdatetimeintervals.put("YEAR","sql_tsi_year");
		customdatetimeintervals.put("MONTH","sql_tsi_month");
		customdatetimeintervals.put("WEEK", "sql_tsi_week");
		customdatetimeintervals.put("DAY", "sql_tsi_day");
		customdatetimeintervals.put("HOUR", "sql_tsi_hour");
		customdatetimeintervals.put("MINUTE","sql_tsi_minute");
		customdatetimeintervals.put("SECOND","sql_tsi_second");
		customdatetimeintervals.put("QUARTER","sql_tsi_quarter");
		
		// Keys are the names the generators below pass to getCustomFunctionName, which is why the
		// ADDDATE generator asks for ADD_DATE rather than its own registration key.
		customFunctions.put("UPPER", "UCASE");
		customFunctions.put("LOWER", "LCASE");
		customFunctions.put("INSTRING", "LOCATE");
		customFunctions.put("HEX", "UNESCAPE");
		customFunctions.put("FORMAT", "FORMAT");
		customFunctions.put("TO_DATE","PARSETIMESTAMP");
		customFunctions.put("DATE_FORMAT", "FORMATTIMESTAMP");
		customFunctions.put("ADD_DATE", "TIMESTAMPADD");
		customFunctions.put("DATE_DIFF", "TIMESTAMPDIFF");
		
			// Registered under the formula name TO_DATE; the anonymous subclass replaces both the
			// argument check and the SQL it writes.
			supportedFunctions.put("TO_DATE",new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION,"TO_DATE",2,false){

				public void validateFunction(FormulaFunction f)
						throws OrbitMetadataException {
					// generateFunctionSQL reads children 0 and 1 without bounds checks of its own,
					// so this check rejects a null child array or any count other than two.
					if(f.getChildValues()==null||f.getChildValues().length!=2)
						throw new OrbitMetadataException((Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""+paramCount)));
				  
				}

				@Override
				public void generateFunctionSQL(FormulaTraversalInterface formula,StringBuffer sb, String locale, FormulaFunction f)throws OrbitMetadataException {
					sb.append(getCustomFunctionName("TO_DATE"));
					sb.append(getOpenBracket());
					formula.generateSQL(f,f.getChildValues()[0],sb,locale);
					sb.append(getSeparator());
					// TO_DATE(value, format) becomes PARSETIMESTAMP(value, pattern): the value is
					// generated as nested SQL, while the format is taken as raw text, stripped of
					// double quotes and handed to getdateFormatQuery.
					sb.append(getdateFormatQuery(f.getChildValues()[1].toString().replace("\"", "")));
                    sb.append(getCloseBracket());

					
				}
				public boolean isMultiValuedParamAware()
				{
					return true;
				}
				
			});
			
		supportedFunctions.put("ADDDATE",new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION,"ADDDATE",3,false){

				public void validateFunction(FormulaFunction f)
						throws OrbitMetadataException {
					// Exactly three children are required, because generateFunctionSQL reads
					// indexes 0, 1 and 2 directly.
					if(f.getChildValues()==null||f.getChildValues().length!=3)
						throw new OrbitMetadataException((Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""+paramCount)));
				  
				}

				@Override
				public void generateFunctionSQL(FormulaTraversalInterface formula,StringBuffer sb, String locale, FormulaFunction f)throws OrbitMetadataException {
					// Arguments are reordered: ADDDATE(d, 5, "DAY") is written as
					// TIMESTAMPADD(sql_tsi_day, 5, d), with the interval first, then the amount,
					// then the date.
					sb.append(getCustomFunctionName("ADD_DATE"));
					sb.append(getOpenBracket());
					// The interval is read as literal text rather than generated as SQL, so it has
					// to be a plain quoted word; an unknown word makes getCustomDateInterval
					// throw.
					sb.append(getCustomDateInterval(""+f.getChildValues()[2].toString().replace("\"", "")));
					sb.append(getSeparator());
					formula.generateSQL(f,f.getChildValues()[1],sb,locale);
					sb.append(getSeparator());
					
                    formula.generateSQL(f,f.getChildValues()[0],sb,locale);
                    sb.append(getCloseBracket());
				}
				
				public boolean isMultiValuedParamAware()
				{
					return true;
				}
			});
			
		  supportedFunctions.put("DATEDIFF",new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION,"DATEDIFF",3,false){

				public void validateFunction(FormulaFunction f)
						throws OrbitMetadataException {
					// Same three-argument check as ADDDATE, guarding the direct reads of children
					// 0, 1 and 2.
					if(f.getChildValues()==null||f.getChildValues().length!=3)
						throw new OrbitMetadataException((Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""+paramCount)));
				  
				}

				@Override
				public void generateFunctionSQL(FormulaTraversalInterface formula,StringBuffer sb, String locale, FormulaFunction f)throws OrbitMetadataException {
					// DATEDIFF(a, b, "MONTH") becomes TIMESTAMPDIFF(sql_tsi_month, a, b); unlike
					// ADDDATE, the two date arguments keep their order.
					sb.append(getCustomFunctionName("DATE_DIFF"));
					sb.append(getOpenBracket());
					// Doubled single quotes and double quotes are both removed before lookup, so
					// "MONTH" and ''MONTH'' each reduce to MONTH.
					sb.append(getCustomDateInterval(""+f.getChildValues()[2].toString().replace("''", "").replace("\"", "")));
					sb.append(getSeparator());
					formula.generateSQL(f,f.getChildValues()[0],sb,locale);
					sb.append(getSeparator());
					
                    formula.generateSQL(f,f.getChildValues()[1],sb,locale);
                    sb.append(getCloseBracket());
				}
				public boolean isMultiValuedParamAware()
				{
					return true;
				}
			});

			// Writes the function named for UPPER around the first argument, then compares it with
			// the upper-cased later argument placed between two wildcard literals; a null or empty
			// argument list writes nothing at all.
			supportedFunctions.put("CONTAINSIGNORECASE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LIKE", 2, false) {
	            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f)
	                    throws OrbitMetadataException {
	            	if (f.getChildValues() != null && f.getChildValues().length > 0) {
	            		sb.append(getCustomFunctionName("UPPER"));
	                    sb.append(getOpenBracket());
	                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
	                    sb.append(getCloseBracket());
		            	// The wildcard literal is quoted once per call and reused on every pass of
		            	// the loop.
		            	String quotedWildcard = quoteStringLiteral(getStringWildCard());
		            	for(int i=1;i<f.getChildValues().length;i++) {
		            		// Each argument after the first adds another getSQL() operator and
		            		// pattern; with exactly two arguments this gives a single comparison.
		            		sb.append(" " + getSQL() + " ");
	    	                // The pattern side is built in a separate buffer because
	    	                // generateStringConcat takes strings; the buffer opens the UPPER call,
	    	                // and its closing bracket is appended to sb after the concatenation,
	    	                // so it lands after the trailing wildcard.
	    	                StringBuffer tmpsb = new StringBuffer();
	    	                tmpsb.append(getCustomFunctionName("UPPER"));
		                    tmpsb.append(getOpenBracket());
		                    formula.generateSQL(f, f.getChildValues()[i], tmpsb, locale);
	    	                sb.append(generateStringConcat(quotedWildcard, tmpsb.toString(), quotedWildcard));
	    	                sb.append(getCloseBracket());
		            	}
	            	}
	            }
	        });
			
			// Same shape as CONTAINSIGNORECASE, but each pattern is the argument followed by one
			// wildcard, so it matches values that start with it.
			supportedFunctions.put("BEGINSWITHIGNORECASE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LIKE", 2, false) {
	            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f)
	                    throws OrbitMetadataException {
	            	if (f.getChildValues() != null && f.getChildValues().length > 0) {
	            		sb.append(getCustomFunctionName("UPPER"));
	                    sb.append(getOpenBracket());
	                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
	                    sb.append(getCloseBracket());
		            	String quotedWildcard = quoteStringLiteral(getStringWildCard());
		            	for(int i=1;i<f.getChildValues().length;i++) {
		            		sb.append(" " + getSQL() + " ");
	    	                StringBuffer tmpsb = new StringBuffer();
	    	                tmpsb.append(getCustomFunctionName("UPPER"));
		                    tmpsb.append(getOpenBracket());
		                    formula.generateSQL(f, f.getChildValues()[i], tmpsb, locale);
	    	                sb.append(generateStringConcat(tmpsb.toString(), quotedWildcard));
	    	                sb.append(getCloseBracket());
		            	}
	            	}
	            }
	        });
			
			// Same shape again, with each pattern made of one wildcard followed by the argument,
			// so it matches values that end with it.
			supportedFunctions.put("ENDSWITHIGNORECASE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LIKE", 2, false) {
	            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f)
	                    throws OrbitMetadataException {
	            	if (f.getChildValues() != null && f.getChildValues().length > 0) {
	            		sb.append(getCustomFunctionName("UPPER"));
	                    sb.append(getOpenBracket());
	                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
	                    sb.append(getCloseBracket());
		            	String quotedWildcard = quoteStringLiteral(getStringWildCard());
		            	for(int i=1;i<f.getChildValues().length;i++) {
		            		sb.append(" " + getSQL() + " ");
	    	                StringBuffer tmpsb = new StringBuffer();
	    	                tmpsb.append(getCustomFunctionName("UPPER"));
		                    tmpsb.append(getOpenBracket());
		                    formula.generateSQL(f, f.getChildValues()[i], tmpsb, locale);
	    	                sb.append(generateStringConcat(quotedWildcard, tmpsb.toString()));
	    	                sb.append(getCloseBracket());
		            	}
	            	}
	            }
	        });
	}

	/**
	 * Resolves an interval word by exact match, so "day" or " DAY" throws OrbitMetadataException
	 * instead of passing through unchanged.
	 */
	protected String getCustomDateInterval(String key) throws OrbitMetadataException {
		if (customdatetimeintervals.containsKey(key)) {
			return customdatetimeintervals.get(key);
		} else {
			throw new OrbitMetadataException("No function exist with this key=>" + key);
		}
	}
}
