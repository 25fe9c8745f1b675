package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A node of the constraint tree of a query model. type is "G" for a group of children joined by
 * conjunction, "C" for a leaf that names a constraint by its key, and "F" / "H" for the filter and
 * summary-filter groups under the root. The build methods turn the tree into one formula of the
 * query formula language, for example AND([a];OR([b];[c])).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConstraintGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String conjunction;
	private String key;
	private String label;
	/**
	 * Starts empty and is returned live; the setter keeps the passed list itself.
	 */
	private List<ConstraintGroup> children = new ArrayList<ConstraintGroup>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getConjunction() {
		return conjunction;
	}

	public void setConjunction(String conjunction) {
		this.conjunction = conjunction;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<ConstraintGroup> getChildren() {
		return children;
	}

	public void setChildren(List<ConstraintGroup> children) {
		this.children = children;
	}

	/**
	 * The formula of the filter ("F") groups, or null when none of their constraints is in the map.
	 * 
	 * @param constraintFormulas
	 *            constraint key to {null-check formula or null, condition formula}
	 */
	public String buildFilterConditions(Map<String, String[]> constraintFormulas) {
		return buildConditions("F", constraintFormulas);
	}

	/**
	 * The formula of the summary-filter ("H") groups, built like buildFilterConditions.
	 */
	public String buildSummaryConditions(Map<String, String[]> constraintFormulas) {
		return buildConditions("H", constraintFormulas);
	}

	/**
	 * Renames the key of every node in this tree that has oldKey.
	 */
	public void modifyKey(String oldKey, String newKey) {
		if (oldKey != null && oldKey.equals(key)) {
			key = newKey;
		}
		if (children != null) {
			for (ConstraintGroup child : children) {
				child.modifyKey(oldKey, newKey);
			}
		}
	}

	private String buildConditions(String groupType, Map<String, String[]> constraintFormulas) {
		if (groupType.equals(type)) {
			return build(constraintFormulas);
		}
		List<String> parts = new ArrayList<String>();
		if (children != null) {
			for (ConstraintGroup child : children) {
				if (groupType.equals(child.getType())) {
					String part = child.build(constraintFormulas);
					if (part != null) {
						parts.add(part);
					}
				}
			}
		}
		return join("AND", parts);
	}

	/**
	 * A leaf gives its constraint's formula, made optional by its null check when it has one
	 * (OR(ISNULL(..);formula)); a group joins its children's formulas with its conjunction.
	 * Constraints missing from the map, and groups left empty, give null.
	 */
	private String build(Map<String, String[]> constraintFormulas) {
		if ("C".equals(type)) {
			String[] formulas = constraintFormulas.get(key);
			if (formulas == null || formulas.length < 2 || formulas[1] == null || formulas[1].trim().isEmpty()) {
				return null;
			}
			return formulas[0] != null ? "OR(" + formulas[0] + ";" + formulas[1] + ")" : formulas[1];
		}
		List<String> parts = new ArrayList<String>();
		if (children != null) {
			for (ConstraintGroup child : children) {
				String part = child.build(constraintFormulas);
				if (part != null) {
					parts.add(part);
				}
			}
		}
		return join(conjunction == null || conjunction.trim().isEmpty() ? "AND" : conjunction.trim().toUpperCase(),
				parts);
	}

	private static String join(String conjunction, List<String> parts) {
		if (parts.isEmpty()) {
			return null;
		}
		if (parts.size() == 1) {
			return parts.get(0);
		}
		return conjunction + "(" + String.join(";", parts) + ")";
	}

	@Override
	public String toString() {
		return "ConstraintGroup [type=" + type + ", conjunction=" + conjunction + ", key=" + key + ", label="
				+ label + ", children=" + children + "]";
	}
}
