package com.mivirel.reporting.domain.metaobjects.security;

import com.mivirel.reporting.domain.security.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Row-level (data) security of a logical model, kept in its "rls" property. GLOBAL applies one
 * formula to everybody, ROLEBASED one formula per user or role, INIT_BLOCK runs a database block
 * before the query.
 */
public class RowLevelSecurity implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		NONE,
		GLOBAL,
		ROLEBASED,
		INIT_BLOCK
	}

	private Type type = Type.NONE;
	private String globalConstraint;
	private Map<SecurityOwner, String> roleBasedConstraintMap;
	private String initilaizationBlock;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getGlobalConstraint() {
		return globalConstraint;
	}

	public void setGlobalConstraint(String globalConstraint) {
		this.globalConstraint = globalConstraint;
	}

	public Map<SecurityOwner, String> getRoleBasedConstraintMap() {
		return roleBasedConstraintMap;
	}

	public void setRoleBasedConstraintMap(Map<SecurityOwner, String> roleBasedConstraintMap) {
		this.roleBasedConstraintMap = roleBasedConstraintMap;
	}

	public String getInitilaizationBlock() {
		return initilaizationBlock;
	}

	public void setInitilaizationBlock(String initilaizationBlock) {
		this.initilaizationBlock = initilaizationBlock;
	}

	/**
	 * The constraint formula for a user with the given role (authority) names. GLOBAL gives the
	 * global formula. ROLEBASED gives the formula of the one matching owner, OR(f1;f2;...) when
	 * several owners match (the user by login, ignoring case, or one of the roles), and FALSE()
	 * when none matches, so that user sees no rows. Other types add no constraint (null).
	 */
	public String getORBITFormula(User user, List<String> roles) {
		if (type == Type.GLOBAL) {
			return globalConstraint;
		}
		if (type != Type.ROLEBASED) {
			return null;
		}
		List<String> formulas = new ArrayList<String>();
		if (roleBasedConstraintMap != null) {
			for (Map.Entry<SecurityOwner, String> entry : roleBasedConstraintMap.entrySet()) {
				SecurityOwner owner = entry.getKey();
				boolean matches = owner.getOwnerType() == SecurityOwner.OwnerType.USER
						? user != null && owner.getOwnerName() != null && owner.getOwnerName().equalsIgnoreCase(user.getLogin())
						: roles != null && roles.contains(owner.getOwnerName());
				if (matches && entry.getValue() != null) {
					formulas.add(entry.getValue());
				}
			}
		}
		if (formulas.isEmpty()) {
			return "FALSE()";
		}
		if (formulas.size() == 1) {
			return formulas.get(0);
		}
		return "OR(" + String.join(";", formulas) + ")";
	}

	/**
	 * The initialization block to run before the user's query, with the user parameters
	 * [param:$$$$ORBIT_USER_NAME$$$$], [param:$$$$ORBIT_USER_ID$$$$] and
	 * [param:$$$$ORBIT_USER_EMAIL$$$$] replaced by the user's values (texts quoted, quotes doubled,
	 * NULL when absent). Other [param:...] references are left for the report parameters.
	 */
	public String populateInitializationFormula(User user, List<String> roles) {
		String block = initilaizationBlock;
		if (block == null || user == null) {
			return block;
		}
		block = block.replace("[param:$$$$ORBIT_USER_NAME$$$$]", quote(user.getLogin()));
		block = block.replace("[param:$$$$ORBIT_USER_ID$$$$]", user.getId() == null ? "NULL" : user.getId().toString());
		block = block.replace("[param:$$$$ORBIT_USER_EMAIL$$$$]", quote(user.getEmail()));
		return block;
	}

	private static String quote(String value) {
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}
}
