package com.mivirel.reporting.multitenant;

import com.mivirel.reporting.security.SecurityUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Liquibase change that gives the default tenant the security data of META-INF/new_tenant_setup.xml,
 * the file TenantService.createDefaultSecurityData reads for a new tenant: the roles, the menu tree
 * under a ROOT item, the role permissions (the admin role gets every menu, the other roles the HOME
 * and REPORTS trees and the PROCESSES tree), the administrator with the password of the file and all
 * roles, the JDBC drivers and the preferences. Ids are numbered from 2, after the tenant (1); the
 * EclipseLink sequence SEQ_GEN continues after the last one.
 */
public class DefaultTenantSetupChange implements CustomSqlChange {

	private static final String MENU_ITEM = "com.mivirel.reporting.domain.security.MenuItem";
	private static final String JDBC_DRIVER = "com.mivirel.reporting.domain.JdbcDriverInfo";

	private static final String[][] MENU_COLUMNS = { { "name", "name" }, { "menuKey", "menu_key" },
			{ "label", "label" }, { "labelTranslationKey", "label_translation_key" }, { "description", "description" },
			{ "iconCls", "icon_cls" }, { "iframeUrl", "iframe_url" }, { "xtype", "xtype" },
			{ "menuType", "menu_type" }, { "type", "permission_type" },
			{ "renderedExpression", "rendered_expression" }, { "disabledExpression", "disabled_expression" } };
	private static final String[][] USER_COLUMNS = { { "login", "login" }, { "password", "password" },
			{ "firstName", "first_name" }, { "lastName", "last_name" }, { "email", "email" }, { "langKey", "lang_key" } };
	private static final String[][] DRIVER_COLUMNS = { { "database", "database_name" },
			{ "driverClassName", "driver_class_name" }, { "jdbcUrl", "jdbc_url" } };

	private final List<SqlStatement> statements = new ArrayList<>();
	private final Date now = new Date();
	private long lastId = SecurityUtils.DEFAULT_TENANT_ID;

	@Override
	public SqlStatement[] generateStatements(Database database) throws CustomChangeException {
		statements.clear();
		lastId = SecurityUtils.DEFAULT_TENANT_ID;
		Element root;
		try (InputStream input = DefaultTenantSetupChange.class.getClassLoader()
				.getResourceAsStream("META-INF/new_tenant_setup.xml")) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(input).getDocumentElement();
		} catch (Exception e) {
			throw new CustomChangeException("Cannot read META-INF/new_tenant_setup.xml", e);
		}

		Long rootMenuId = insert("orb_menu_item", null, new String[][] {}, "name", "ROOT", "label", "ROOT",
				"menu_key", "ROOT", "permission_type", "EU");
		Set<Long> allMenus = new LinkedHashSet<>();
		Set<Long> sharedMenus = new LinkedHashSet<>();
		List<Long> roleIds = new ArrayList<>();
		List<Long> adminRoleIds = new ArrayList<>();
		for (Element element : children(root, MENU_ITEM)) {
			Set<Long> tree = insertMenu(element, rootMenuId, allMenus, sharedMenus, 1);
			String key = text(element, "menuKey");
			if ("HOME".equals(key) || "REPORTS".equals(key)) {
				sharedMenus.addAll(tree);
			}
		}
		for (Element role : children(root, "role")) {
			Long roleId = insert("orb_role", role, new String[][] { { "name", "name" }, { "description", "description" } });
			roleIds.add(roleId);
			if ("ORBIT ADMIN ROLE".equals(text(role, "name"))) {
				adminRoleIds.add(roleId);
			}
			for (Long menuId : adminRoleIds.contains(roleId) ? allMenus : sharedMenus) {
				statements.add(new InsertStatement(null, null, "orb_role_permission").addColumnValue("role_id", roleId)
						.addColumnValue("permission_id", menuId));
			}
		}
		for (Element user : children(root, "defaultAdminUser")) {
			Long userId = insert("orb_user", user, USER_COLUMNS, "activated", Boolean.valueOf(text(user, "activated")));
			for (Long roleId : roleIds) {
				statements.add(new InsertStatement(null, null, "orb_user_role").addColumnValue("user_id", userId)
						.addColumnValue("role_id", roleId));
			}
		}
		for (Element driver : children(root, JDBC_DRIVER)) {
			insert("orb_jdbc_driver_info", driver, DRIVER_COLUMNS);
		}
		for (Element preference : children(root, "preference")) {
			String sequence = text(preference, "sequence");
			insert("orb_global_preferences", preference, new String[][] { { "key", "p_key" }, { "name", "name" }, { "value", "value" } },
					"sequence", sequence == null ? null : Integer.valueOf(sequence));
		}
		statements.add(new InsertStatement(null, null, "SEQUENCE").addColumnValue("SEQ_NAME", "SEQ_GEN")
				.addColumnValue("SEQ_COUNT", lastId));
		return statements.toArray(new SqlStatement[0]);
	}

	/**
	 * Inserts the menu and its children (nested MenuItem elements) under the given parent, and
	 * returns the ids of the whole tree. A second-level PROCESSES tree is shared with every role.
	 */
	private Set<Long> insertMenu(Element menu, Long parentId, Set<Long> allMenus, Set<Long> sharedMenus, int level) {
		Set<Long> tree = new LinkedHashSet<>();
		Long id = insert("orb_menu_item", menu, MENU_COLUMNS, "parent_id", parentId);
		tree.add(id);
		for (Element child : children(menu, MENU_ITEM)) {
			tree.addAll(insertMenu(child, id, allMenus, sharedMenus, level + 1));
		}
		if (level == 2 && "PROCESSES".equals(text(menu, "menuKey"))) {
			sharedMenus.addAll(tree);
		}
		allMenus.addAll(tree);
		return tree;
	}

	/**
	 * Inserts a tenant row with the next id: the columns mapped from the element's fields, then the
	 * given column/value pairs.
	 */
	private Long insert(String table, Element element, String[][] fieldColumns, Object... columnValues) {
		Long id = ++lastId;
		InsertStatement insert = new InsertStatement(null, null, table).addColumnValue("id", id)
				.addColumnValue("TENANT_ID", SecurityUtils.DEFAULT_TENANT_ID).addColumnValue("created_by", 1L)
				.addColumnValue("created_date", now);
		for (String[] fieldColumn : fieldColumns) {
			String value = text(element, fieldColumn[0]);
			if (value != null) {
				insert.addColumnValue(fieldColumn[1], value);
			}
		}
		for (int i = 0; i < columnValues.length; i += 2) {
			if (columnValues[i + 1] != null) {
				insert.addColumnValue((String) columnValues[i], columnValues[i + 1]);
			}
		}
		statements.add(insert);
		return id;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> elements = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static String text(Element element, String field) {
		List<Element> fields = element == null ? List.of() : children(element, field);
		return fields.isEmpty() ? null : fields.get(0).getTextContent().trim();
	}

	@Override
	public String getConfirmationMessage() {
		return "Default tenant security data created from META-INF/new_tenant_setup.xml";
	}

	@Override
	public void setUp() {
		// nothing to set up
	}

	@Override
	public void setFileOpener(ResourceAccessor resourceAccessor) {
		// the setup file is read from the class path
	}

	@Override
	public ValidationErrors validate(Database database) {
		return new ValidationErrors();
	}
}
