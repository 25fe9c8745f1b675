/*
 * Forms a folder tree. Each folder holds its children as general meta objects in a list and keeps
 * a reference back to its parent folder. Both links are set separately, so the caller has to keep
 * them consistent.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import java.util.ArrayList;
import java.util.List;

public class TransFolder extends TransMetaObject {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Typed as the base meta object, so reports, folders and other subclasses can sit side by side
	 * in one folder.
	 */
	private List<TransMetaObject> children = new ArrayList<TransMetaObject>();
	private TransFolder parent;

	/**
	 * @return the parent
	 */
	public TransFolder getParent() {
		return parent;
	}
	
	/**
	 * @return the children
	 */
	public List<TransMetaObject> getChildren() {
		return children;
	}

	/**
	 * @param children
	 *            the children to set
	 */
	public void setChildren(List<TransMetaObject> children) {
		this.children = children;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(TransFolder parent) {
		// Adding this folder to the parent's children list is a separate step, and the caller has
		// to do it as well.
		this.parent = parent;
	}

	@Override
	public String toString() {
		// The parent is printed as an identity hash and not through its own toString, because
		// parent.toString() prints its children, which would include this folder and recurse back
		// here without end.
		return "TransFolder [children=" + children + ", parent=" + (parent == null ? "null" : "TransFolder@" + Integer.toHexString(System.identityHashCode(parent))) + ", toString()=" + super.toString() + "]";
	}
	
	

}
