/*
 * Maps one node of the menu and permission tree to orb_menu_item. Each item points to its parent
 * through parent_id, and the children list is the inverse side read back from that column, so the
 * tree is built by setting parent on each child. Display data such as label, icon, iframe URL and
 * xtype sit alongside two stored expressions. Neither tree link is written to JSON, and equality
 * rests on the database id.
 */
package com.mivirel.reporting.domain.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * An entry of a tenant's menu tree, which is also the unit of permission given to roles
 * (orb_role_permission). menuType is MODULE, PAGE or PERMISSION; type is the permission type the
 * licence checks count users by. The tree hangs below the item named ROOT; persisting or removing
 * an item does the same to the items below it. Items are equal when their ids are equal.
 */
@Entity
@Table(name = "orb_menu_item")
public class MenuItem extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "name", length = 100, nullable = false)
	private String name;

	@Column(name = "menu_key", length = 100)
	private String menuKey;

	@Column(name = "label", length = 255)
	private String label;

	@Column(name = "label_translation_key", length = 255)
	private String labelTranslationKey;

	@Column(name = "description", length = 2000)
	private String description;

	@Column(name = "icon_cls", length = 100)
	private String iconCls;

	@Column(name = "iframe_url", length = 2000)
	private String iframeUrl;

	@Column(name = "xtype", length = 100)
	private String xtype;

	/**
	 * Kept apart from type below: this column holds the node kind, while type is stored in the
	 * permission_type column.
	 */
	@Column(name = "menu_type", length = 30)
	private String menuType;

	@Column(name = "permission_type", length = 30)
	private String type;

	/**
	 * Both expressions are stored as text of up to 2000 characters; nothing in this class
	 * evaluates them.
	 */
	@Column(name = "rendered_expression", length = 2000)
	private String renderedExpression;

	@Column(name = "disabled_expression", length = 2000)
	private String disabledExpression;

	/**
	 * This is the owning side of the tree link: only this field decides the stored parent_id.
	 */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "parent_id")
	private MenuItem parent;

	/**
	 * Only persist and remove cascade, so edits to an existing child must be saved on that child.
	 * Adding an item here without setting its parent writes no parent_id. Loaded lists come sorted
	 * by ascending id, but items added in memory keep insertion order.
	 */
	@JsonIgnore
	@OneToMany(mappedBy = "parent", cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
	@OrderBy("id")
	private List<MenuItem> children;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMenuKey() {
		return menuKey;
	}

	public void setMenuKey(String menuKey) {
		this.menuKey = menuKey;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelTranslationKey() {
		return labelTranslationKey;
	}

	public void setLabelTranslationKey(String labelTranslationKey) {
		this.labelTranslationKey = labelTranslationKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getIframeUrl() {
		return iframeUrl;
	}

	public void setIframeUrl(String iframeUrl) {
		this.iframeUrl = iframeUrl;
	}

	public String getXtype() {
		return xtype;
	}

	public void setXtype(String xtype) {
		this.xtype = xtype;
	}

	public String getMenuType() {
		return menuType;
	}

	public void setMenuType(String menuType) {
		this.menuType = menuType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRenderedExpression() {
		return renderedExpression;
	}

	public void setRenderedExpression(String renderedExpression) {
		this.renderedExpression = renderedExpression;
	}

	public String getDisabledExpression() {
		return disabledExpression;
	}

	public void setDisabledExpression(String disabledExpression) {
		this.disabledExpression = disabledExpression;
	}

	public MenuItem getParent() {
		return parent;
	}

	public void setParent(MenuItem parent) {
		this.parent = parent;
	}

	/**
	 * The field has no initial value, so a new item not yet loaded from the database returns null
	 * here until setChildren is called.
	 */
	public List<MenuItem> getChildren() {
		return children;
	}

	public void setChildren(List<MenuItem> children) {
		this.children = children;
	}

	/**
	 * An item with a null id equals only itself. Saved items are equal when their ids match,
	 * whatever their other fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MenuItem other = (MenuItem) o;
		return id != null && id.equals(other.id);
	}

	/**
	 * A null id hashes to 0, so an item added to a hashed set before it is saved is filed under a
	 * different hash after its id is set.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	/**
	 * Leaves out parent and children, so printing an item does not walk the tree.
	 */
	@Override
	public String toString() {
		return "MenuItem{id=" + id + ", name='" + name + "', menuKey='" + menuKey + "', menuType='" + menuType + "'}";
	}
}
