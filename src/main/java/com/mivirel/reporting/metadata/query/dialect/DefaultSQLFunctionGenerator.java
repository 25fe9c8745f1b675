package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;
import org.pentaho.reporting.libraries.formula.lvalues.LValue;

/**
 * Writes a function either as SQL(arg, arg, ...) (PARAM_FUNCTION) or with the SQL between its
 * arguments, as in (a AND b), or after a single argument, as in (a IS NULL) (INLINE_FUNCTION).
 */
public class DefaultSQLFunctionGenerator implements SQLFunctionGeneratorInterface {

	public static final int PARAM_FUNCTION = 0;
	public static final int INLINE_FUNCTION = 1;

	protected int type;
	protected String sql;
	/** The number of arguments the function takes; negative for any number. */
	protected int paramCount;
	/** Whether a PARAM_FUNCTION without arguments is still written with "()". */
	protected boolean parens;

	public DefaultSQLFunctionGenerator(int type, String sql, int paramCount) {
		this(type, sql, paramCount, true);
	}

	public DefaultSQLFunctionGenerator(int type, String sql, int paramCount, boolean parens) {
		this.type = type;
		this.sql = sql;
		this.paramCount = paramCount;
		this.parens = parens;
	}

	public String getSQL() {
		return sql;
	}

	/** The SQL written for a PARAM_FUNCTION; the sql given at construction by default. */
	protected String functionSQL() {
		return sql;
	}

	@Override
	public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
		int count = f.getChildValues() == null ? 0 : f.getChildValues().length;
		if (paramCount >= 0 && count != paramCount) {
			throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", //$NON-NLS-1$
					f.getFunctionName(), "" + paramCount)); //$NON-NLS-1$
		}
	}

	@Override
	public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f)
			throws OrbitMetadataException {
		LValue[] args = f.getChildValues() == null ? new LValue[0] : f.getChildValues();
		if (type == INLINE_FUNCTION) {
			sb.append("(");
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(" ").append(sql).append(" ");
				}
				formula.generateSQL(f, args[i], sb, locale);
			}
			if (args.length == 1) {
				sb.append(" ").append(sql);
			}
			sb.append(")");
		} else {
			sb.append(functionSQL());
			if (args.length > 0 || parens) {
				sb.append("(");
				for (int i = 0; i < args.length; i++) {
					if (i > 0) {
						sb.append(", ");
					}
					formula.generateSQL(f, args[i], sb, locale);
				}
				sb.append(")");
			}
		}
	}

	@Override
	public boolean isMultiValuedParamAware() {
		return false;
	}
}
